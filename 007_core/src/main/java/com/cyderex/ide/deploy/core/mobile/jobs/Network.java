/*
 * Chooses the local address that the emulation URLs advertise. It walks the network interfaces in
 * enumeration order and skips loopback interfaces and those whose display name contains a
 * virtual-adapter keyword. It returns the first remaining address that passes the IPv6 and
 * localhost filters. If nothing qualifies or enumeration throws, it falls back to
 * InetAddress.getLocalHost, whose own failure propagates to the caller; getHostName instead
 * swallows failures and returns "UNKNOWN".
 */
package com.cyderex.ide.deploy.core.mobile.jobs;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class Network {

	/**
	 * Matched as substrings of the lowercased display name, so "VMware Network Adapter VMnet8" is
	 * rejected through "vmware".
	 */
	private static final String[] INTERFACE_NAME_KEYWORDS_TO_IGNORE = { "virtual",
			"vmware", "loopback", "vboxnet" };

	/**
	 * Compared by exact string equality against the textual host address.
	 */
	private static final String[] ADDRESSES_TO_IGNORE = { "localhost", "127.0.0.1" };

	private Network() {
	}

	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Throwable e) {
			return "UNKNOWN";
		}
	}

	public static InetAddress getLocalHost() throws Exception {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

			NetworkInterface networkInterface;
			while (interfaces.hasMoreElements()) {
				networkInterface = interfaces.nextElement();

				if (acceptInterface(networkInterface)) {
					Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();

					InetAddress inetAddress;
					while (addresses.hasMoreElements()) {
						inetAddress = addresses.nextElement();

						if (acceptAddress(inetAddress)) {
							// The first match wins, so the result depends on the order in which
							// the system lists interfaces and addresses.
							return inetAddress;
						}
					}
				}
			}
		} catch (Throwable e) {
			// falls back to the default local host below
		}

		// Also reached when no interface yields an accepted address.
		return InetAddress.getLocalHost();
	}

	private static final boolean acceptInterface(NetworkInterface intf)
			throws SocketException {
		if (intf.isLoopback())
			return false;

		String interfaceName = intf.getDisplayName();

		// An interface with no display name is accepted, since there is nothing to match against.
		if (interfaceName != null) {
			interfaceName = interfaceName.toLowerCase();

			for (String keywoard : INTERFACE_NAME_KEYWORDS_TO_IGNORE) {
				if (interfaceName.contains(keywoard)) {
					return false;
				}
			}

			return true;
		} else {
			return true;
		}
	}

	private static final boolean acceptAddress(InetAddress address)
			throws SocketException {
		String hostAddress = address.getHostAddress();

		// skips IPv6 addresses
		if (hostAddress.indexOf(':') > 0 || hostAddress.indexOf('-') > 0)
			return false;

		for (String addressToIgnore : ADDRESSES_TO_IGNORE) {
			if (addressToIgnore.equals(hostAddress)) {
				return false;
			}
		}

		return true;
	}
}
