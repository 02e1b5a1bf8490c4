package com.cyderex.commons.eclipse.core.net;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;

public final class Proxies {

	private Proxies() {
	}

	/**
	 * Sets on the client the HTTP proxy that the default proxy selector (the platform's proxy
	 * settings when the network bundle is running) gives for the URI; clears it for a direct
	 * connection.
	 */
	public static void configureProxy(HttpClient client, URI uri) {
		ProxySelector selector = ProxySelector.getDefault();
		if (selector != null) {
			List<Proxy> proxies = selector.select(uri);
			for (Proxy proxy : proxies) {
				if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
					InetSocketAddress address = (InetSocketAddress) proxy.address();
					client.getHostConfiguration().setProxy(address.getHostString(), address.getPort());
					return;
				}
			}
		}
		client.getHostConfiguration().setProxyHost(null);
	}
}
