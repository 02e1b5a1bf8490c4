/*
 * Keeps at most one emulator process per application folder and emulator type, creating,
 * restarting and stopping them on request. SYSTEM_PROCESSES is a synchronized map, and each
 * compound step (create if absent, stop, stop all) also locks on the map itself. getFreePort runs
 * only inside that lock, which is what guards the two port maps. Each folder remembers the last
 * port it got per type, so a restart tries to reuse it, and a shutdown hook stops all emulators
 * when the JVM exits.
 */
package com.cyderex.ide.deploy.core.mobile.emulation;

import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeployCore;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.eclipse.core.runtime.CoreException;

public final class MobileEmulatorRegistry {

	public enum EmulatorType {
		/**
		 * The default port is used only as a last fallback in getFreePort.
		 */
		RIPPLE("Ripple Server", 4400), PHONEGAP("PhoneGap Server", 3000);

		public final String label;
		public final int defaultPort;

		private EmulatorType(String label, int defaultPort) {
			this.label = label;
			this.defaultPort = defaultPort;
		}
	}

	// ImmutablePair(applicationDir, EmulatorType.RIPPLE/EmulatorType.PHONEGAP)
	private static final Map<ImmutablePair<File, EmulatorType>, EmulatorProcess> SYSTEM_PROCESSES = Collections.synchronizedMap(new HashMap<ImmutablePair<File, EmulatorType>, EmulatorProcess>());
	/**
	 * Last port handed out per application folder; read and written only from getFreePort.
	 */
	private static final Map<File, Integer> RIPPLE_PORTS = new HashMap<File, Integer>();
	private static final Map<File, Integer> PHONEGAP_PORTS = new HashMap<File, Integer>();

	static {
		// Stops all emulators when the JVM exits, so their child processes are destroyed then.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				stopAllEmulators();
			}
		});
	}

	public static EmulatorProcess getProcess(File applicationDir, EmulatorType type) {
		ImmutablePair<File, EmulatorType> key = ImmutablePair.of(applicationDir, type);
		return SYSTEM_PROCESSES.get(key);
	}

	public static EmulatorProcess locateRippleEmulator(File applicationDir, File nodejsDir, DeployContext context) throws CoreException {
		return locateEmulator(applicationDir, nodejsDir, EmulatorType.RIPPLE, context);
	}

	public static EmulatorProcess locatePhoneGapEmulator(File applicationDir, File nodejsDir, DeployContext context) throws CoreException {
		return locateEmulator(applicationDir, nodejsDir, EmulatorType.PHONEGAP, context);
	}

	/**
	 * Returns the registered process for the key, creating it if needed, and starts it when it is
	 * not running, which also restarts one that exited or was stopped. Any failure is wrapped in a
	 * CoreException naming the type and folder.
	 */
	private static EmulatorProcess locateEmulator(File applicationDir, File nodejsDir, EmulatorType type, DeployContext context) throws CoreException {
		try {
			ImmutablePair<File, EmulatorType> key = ImmutablePair.of(applicationDir, type);
			// The first lookup holds the lock only for the single read. It is repeated under the lock so that two
			// callers cannot both create a process for the same key.
			EmulatorProcess emulator = SYSTEM_PROCESSES.get(key);
			if (emulator == null) {
				synchronized (SYSTEM_PROCESSES) {
					emulator = SYSTEM_PROCESSES.get(key);
					if (emulator == null) {
						emulator = createProcess(applicationDir, nodejsDir, type, context);
						SYSTEM_PROCESSES.put(key, emulator);
					}
				}
			}
			if (!emulator.isRunning()) {
				emulator.start();
			}
			return emulator;
		} catch (Exception e) {
			throw new CoreException(Statuses.getErrorStatus(e, "Unable to locate the process for emulator "
					+ type.label + " (" + applicationDir + ")", DeployCore.getDefault().getBundle()));
		}
	}

	/**
	 * The port is chosen here, once per process object; later restarts reuse the same port.
	 */
	private static EmulatorProcess createProcess(File applicationDir, File nodejsDir, EmulatorType type, DeployContext context) {
		switch (type) {
		case RIPPLE:
			return new RippleProcess(type, nodejsDir, applicationDir,
					getFreePort(applicationDir, type), context);
		case PHONEGAP:
			return new PhoneGapProcess(type, nodejsDir, applicationDir,
					getFreePort(applicationDir, type), context);
		default:
			throw new IllegalArgumentException("Unsupported emulator type "
					+ type);
		}
	}

	/**
	 * Stops both emulator types of the folder. The entries stay registered, so a later locate call
	 * restarts the same objects on their ports.
	 */
	public static void stopEmulator(File applicationDir) throws CoreException {
		stopEmulator(applicationDir, EmulatorType.RIPPLE);
		stopEmulator(applicationDir, EmulatorType.PHONEGAP);
	}

	private static void stopEmulator(File applicationDir, EmulatorType type) throws CoreException {
		EmulatorProcess process = null;
		try {
			synchronized (SYSTEM_PROCESSES) {
				ImmutablePair<File, EmulatorType> key = ImmutablePair.of(applicationDir, type);
				process = SYSTEM_PROCESSES.get(key);
				if (process != null) {
					process.stop();
				}
			}
		} catch (Exception e) {
			throw new CoreException(Statuses.getErrorStatus(e, "Unable to stop the process for emulator "
					+ type.label + " (" + applicationDir + ")", DeployCore.getDefault().getBundle()));
		}
	}

	public static void stopAllEmulators() {
		synchronized (SYSTEM_PROCESSES) {
			for (Map.Entry<ImmutablePair<File, EmulatorType>, EmulatorProcess> entry : SYSTEM_PROCESSES
					.entrySet()) {
				try {
					entry.getValue().stop();
				} catch (Exception e) {
					ImmutablePair<File, EmulatorType> key = entry.getKey();
					Logs.logWarning(e, "Unable to stop the process for emulator "
							+ key.second + " (" + key.first + ")",
							DeployCore.getDefault().getBundle());
				}
			}
			// After the clear, the next locate call builds new process objects and chooses their
			// ports again.
			SYSTEM_PROCESSES.clear();
		}
	}

	/**
	 * Tries the remembered port first, then the preferred list, then an OS-chosen ephemeral port.
	 * For RIPPLE the list is empty: a remembered free 4400 is returned directly, while a busy one
	 * falls through to an ephemeral port. For PHONEGAP with preferences "3000,3001" and nothing
	 * remembered, contains(null) is false, so the first unbound preferred port is taken.
	 */
	private static int getFreePort(File applicationDir, EmulatorType type) {
		List<Integer> preferredPorts = Collections.emptyList();
		Integer port = null;
		if (EmulatorType.RIPPLE == type) {
			port = RIPPLE_PORTS.get(applicationDir);
		} else if (EmulatorType.PHONEGAP == type) {
			port = PHONEGAP_PORTS.get(applicationDir);
			preferredPorts = getPreferredPorts("PHONEGAP_SERVER_PREFERRED_PORTS");
		}
		// A remembered port that is no longer in the preferred list is dropped so the list takes
		// effect.
		if (!preferredPorts.isEmpty() && !preferredPorts.contains(port)) {
			port = null;
		} else if(port != null && !isPortBound(port)) {
			return port;
		}
		if (port == null || isPortBound(port)) {
			for(int preferredPort : preferredPorts) {
				if (!isPortBound(preferredPort)) {
					port = preferredPort;
					break;
				}
			}
		}
		if (port == null || isPortBound(port)) {
			ServerSocket serverSocket = null;
			try {
				serverSocket = new ServerSocket(0);
				port = serverSocket.getLocalPort();
			} catch (Throwable t) {
				// If binding fails entirely, the default is offset by the registered count, e.g.
				// 4400 + 2 = 4402 with two processes registered.
				port = type.defaultPort + SYSTEM_PROCESSES.size();
			} finally {
				if (serverSocket != null) {
					try {
						serverSocket.close();
					} catch (Throwable t) {
						// Skip
					}
				}
			}
		}
		if(EmulatorType.RIPPLE == type) {
			RIPPLE_PORTS.put(applicationDir, port);
		} else if(EmulatorType.PHONEGAP == type) {
			PHONEGAP_PORTS.put(applicationDir, port);
		}
		return port;
	}

	/**
	 * Reads a comma-separated preference; an empty value gives an empty list, and an entry that is
	 * not a number becomes 80.
	 */
	private static List<Integer> getPreferredPorts(String prefKey) {
		List<Integer> ports = new ArrayList<Integer>();
		String prefValue = MFUIPlugin.getDefault().getPreferenceStore().getString(prefKey);
		for(String preferredPort : StringUtils.split(prefValue, ",")) {
			ports.add(Integer.valueOf(NumberUtils.toInt(preferredPort.trim(), 80)));
		}
		return ports;
	}

	/**
	 * A port counts as bound when a server socket cannot be opened on it, whatever the cause of
	 * the failure.
	 */
	private static boolean isPortBound(int port) {
		try {
			new ServerSocket(port).close();
			return false;
		} catch (Throwable t) {
			return true;
		}
	}
}
