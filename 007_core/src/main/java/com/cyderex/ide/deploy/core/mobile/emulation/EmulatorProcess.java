/*
 * Runs one emulator server as an external process and relays its console output to the deploy log.
 * A subclass supplies the ProcessBuilder for the detected operating system, and start() launches
 * it on a background thread. That thread hands stdout to a ScannerThread and polls every 500 ms
 * until the process ends or stop() clears it. stopRequested and process are shared between callers
 * and the launcher thread and are changed only under the instance lock, so a stop() that comes
 * before the launch finishes still destroys the new process. Messages go to deploy notifications
 * and, in tests mode, to a per-type log file under the project's .Temp~ folder.
 */
package com.cyderex.ide.deploy.core.mobile.emulation;

import com.google.common.collect.Sets;
import com.google.common.io.Closer;
import com.cyderex.commons.startup.RunningMode;
import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeployCore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableBoolean;

public abstract class EmulatorProcess {

	enum OSType {
		WINDOWS, MACOS, LINUX, OTHER
	};

	/**
	 * Output lines containing any of these texts are dropped by ScannerThread.acceptLine before
	 * they reach logDebug.
	 */
	private static final Set<String> MESSAGES_TO_IGNORE = Sets.newHashSet();

	static {
		MESSAGES_TO_IGNORE
		.add("Could not find cordova as a local module. Expecting to find it installed globally.");

		MESSAGES_TO_IGNORE.add("missing library cordova/android/3.5.1");
	}

	private final MobileEmulatorRegistry.EmulatorType type;
	private final File nodejsDir;
	private final File applicationDir;
	private final int port;
	private final DeployContext context;
	private final File logFile;
	/**
	 * Set only by the launcher thread and cleared by stop(), both under the instance lock;
	 * isRunning reads it without the lock, hence volatile.
	 */
	private volatile Process process;
	/**
	 * Reset by start() and set by stop(). The launcher thread checks it after pb.start() so a stop
	 * that raced the launch still kills the process.
	 */
	private boolean stopRequested;

	EmulatorProcess(MobileEmulatorRegistry.EmulatorType type,
			File nodejsDir, File applicationDir, int port, DeployContext context) {
		this.type = type;
		this.nodejsDir = nodejsDir;
		this.applicationDir = applicationDir;
		this.port = port;
		this.context = context;
		// In that mode the port and folder are written to a properties file in the user's home
		// directory; nothing else here reads that file.
		if ("true".equals(System.getProperty("wr.dev.environment"))) {
			updateProcessInfo();
		}
		// The log file is per project and emulator type, so two applications of one project share
		// a file.
		this.logFile = new File(context.getProjectFolder(), ".Temp~/" + type.name() + ".log");
	}

	/**
	 * Merges this emulator's entries into the existing file instead of replacing it, with keys
	 * prefixed by the type name, e.g. RIPPLE.port=4400. Any failure is swallowed, so construction
	 * never fails because of this file.
	 */
	private void updateProcessInfo() {
		try {
			File wrDev = new File(System.getProperty("user.home")
					+ "/.wrdev");
			if (!wrDev.exists()) {
				return;
			}
			File file = new File(wrDev, "mobile_app_emulator.properties");
			Properties props = new Properties();
			Closer closer = Closer.create();
			try {
				if (file.exists()) {
					// The Closer closes both this input stream and the output stream below when
					// the block ends, even if load or store throws.
					props.load(closer.register(new FileInputStream(file)));
				}
				props.put(type.name() + ".port", Integer.toString(port));
				props.put(type.name() + ".app.dir",
						applicationDir.getAbsolutePath());
				OutputStream out = closer.register(new FileOutputStream(file));
				props.store(out,
						context.getProject().getName() + " application");
			} catch (Throwable e) {
				throw closer.rethrow(e);
			} finally {
				closer.close();
			}
		} catch (Throwable t) {
		}
	}

	public void start() {
		try {
			// A fresh log per run in tests mode; appendLog writes only in that mode too.
			if (RunningMode.isTestsMode()) {
				FileUtils.deleteQuietly(logFile);
			}
		} catch (Throwable t) {
			// internal error
		}
		// Clears a stop left over from an earlier run, so a restart of the same object is not
		// cancelled right after launch.
		synchronized (this) {
			stopRequested = false;
		}
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					ProcessBuilder pb = createProcessBuilder(getOperatingSystemType());

					Process started = pb.start();
					// Publishing the process and checking for a pending stop happen under one
					// lock, so stop() either sees this process or has already set the flag.
					synchronized (EmulatorProcess.this) {
						if (stopRequested) {
							started.destroy();
							return;
						}
						process = started;
					}

					Scanner outScanner = new Scanner(started.getInputStream());
					ScannerThread scannerThread = new ScannerThread(outScanner);
					scannerThread.start();

					// Ends when the process exits or when stop() sets process to null, because
					// isRunning then returns false.
					while (isRunning()) {
						try {
							Thread.sleep(500);
						} catch (Throwable t1) {
							// internal error
						}
					}
					// Only asks the reader to stop; it notices after its next line or when the
					// stream closes, since hasNext blocks.
					scannerThread.terminate();
				} catch (Throwable t) {
					logError("An error occurred starting the system process",
							t);
				}
			}
		};
		t.start();
	}

	/**
	 * Implementations build the full command and environment for the given OS; the builder is
	 * started unchanged.
	 */
	protected abstract ProcessBuilder createProcessBuilder(OSType type);

	/**
	 * Destroying and nulling the field ends the launcher's polling loop. Calling it before the
	 * process exists still works through stopRequested.
	 */
	public synchronized void stop() {
		stopRequested = true;
		if (process != null) {
			process.destroy();
			process = null;
		}
	}

	public File getNodejsDir() {
		return nodejsDir;
	}

	public int getPort() {
		return port;
	}

	public File getApplicationDir() {
		return applicationDir;
	}

	public String getApplicationName() {
		return applicationDir.getName();
	}

	/**
	 * exitValue throws while the process is still alive, so the exception path means running. Each
	 * call made after the exit logs the warning again.
	 */
	public boolean isRunning() {
		if (process == null) {
			return false;
		}
		try {
			int exitValue = process.exitValue();
			logWarning("The " + this.type.label
					+ " process has been terminated (exitValue:" + exitValue
					+ ")");
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Every log method sends the message to the deploy notifications, prefixed with the
	 * application folder name, and appends it to the log file. The last argument is a fixed level
	 * number for each method.
	 */
	protected void logDebug(String message) {
		if (!skipMessage(message)) {
			DeployCore.getDefault().notifyDeployMessage(context, "[" + getApplicationName() + "] " + message, 4);
			appendLog(message, "DEBUG");
		}
	}

	protected void logWarning(String message) {
		if (!skipMessage(message)) {
			DeployCore.getDefault().notifyDeployMessage(context, "[" + getApplicationName() + "] " + message, 1);
			appendLog(message, "WARN");
		}
	}

	/**
	 * The message and its stack trace are sent as two separate notifications and two separate log
	 * entries.
	 */
	protected void logError(String message, Throwable throwable) {
		if (skipMessage(message)) {
			return;
		}
		DeployCore.getDefault().notifyDeployMessage(context, "[" + getApplicationName() + "] " + message, 0);
		appendLog(message, "ERROR");
		if (throwable != null) {
			StringWriter writer = new StringWriter();
			throwable.printStackTrace(new PrintWriter(writer));
			DeployCore.getDefault().notifyDeployMessage(context, "[" + getApplicationName() + "] " + writer.toString(), 0);
			appendLog(writer.toString(), "ERROR");
		}
	}

	/**
	 * Produces entries such as "[14:03:07,120] [DEBUG]text", with no space after the priority.
	 * Write failures are ignored so logging never breaks the emulator.
	 */
	private void appendLog(String message, String priority) {
		try {
			if (RunningMode.isTestsMode()) {
				StringBuilder sb = new StringBuilder();
				sb.append('[').append(new SimpleDateFormat("HH:mm:ss,SSS",  Locale.US).format(new Date())).append("] "); 
				sb.append('[').append(priority).append(']');
				sb.append(message).append("\n");
				
				FileUtils.write(logFile, sb.toString(), true);
			}
		} catch (Throwable e) {
			// Internal error
		}
	}

	/**
	 * Applied to every message, including lines read from the process, before both the
	 * notification and the file.
	 */
	private boolean skipMessage(String message) {
		if (message != null && message.indexOf("Failed to execute command: cordova prepare") > -1) {
			return true;
		}
		return false;
	}

	/**
	 * The mac and darwin check comes first because "darwin" also contains "win". For example, "Mac
	 * OS X" gives MACOS, "Windows 10" gives WINDOWS, "Linux" gives LINUX and "SunOS" gives OTHER.
	 */
	private static OSType getOperatingSystemType() {
		String os = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);

		if ((os.indexOf("mac") >= 0) || (os.indexOf("darwin") >= 0)) {
			return OSType.MACOS;
		} else if (os.indexOf("win") >= 0) {
			return OSType.WINDOWS;
		} else if (os.indexOf("nux") >= 0) {
			return OSType.LINUX;
		}
		return OSType.OTHER;
	}

	/**
	 * Returns null when the variable is absent. On Windows, looking up "PATH" also finds a key
	 * stored as "Path".
	 */
	protected static String getCurrentEnvironmentVariableValue(ProcessBuilder pb, String variableName, OSType osType) {
		Map<String, String> env = pb.environment();
		String value = env.get(variableName);
		if (value == null && OSType.WINDOWS == osType) {
			// Windows variable names are case-insensitive: look for a differently-cased match.
			Iterator<String> iterator = env.keySet().iterator();
			while(iterator.hasNext()) {
				String existingVar = iterator.next();
				if (existingVar.equalsIgnoreCase(variableName)) {
					value = env.get(existingVar);
					break;
				}
			}
		}
		return value;
	}

	/**
	 * Reads the process output line by line and logs each accepted line as debug until terminated
	 * or the stream ends; it always closes the scanner.
	 */
	private class ScannerThread extends Thread {
		private final Scanner scanner;
		/**
		 * Reading from this thread and writing from the launcher thread share this flag.
		 */
		private final MutableBoolean run = new MutableBoolean(true);

		public ScannerThread(Scanner scanner) {
			this.scanner = scanner;
		}

		public void terminate() {
			run.setValue(false);
		}

		public void run() {
			try {
				while (run.booleanValue() && scanner.hasNext()) {
					String nextLine = scanner.nextLine();
					if (acceptLine(nextLine)) {
						logDebug(nextLine);
					}
				}
			} catch (Throwable t) {
			} finally {
				try {
					scanner.close();
				} catch (Throwable t) {
					// Skip
				}
			}
		}

		private boolean acceptLine(String line) {
			for (String messageToIgnore : MESSAGES_TO_IGNORE) {
				if (StringUtils.contains(line, messageToIgnore)) {
					return false;
				}
			}
			return true;
		}
	}
}
