/*
 * Keeps feature usage counts in a properties file, alongside a state key that records whether the
 * user opted in. Every change reads the whole file, changes it and writes it back under the class
 * lock. sendUsageStatistics copies the counts under that lock, then posts them without holding it.
 * It afterwards subtracts only what was sent, so counts added while the request ran are kept. The
 * window listener adds active seconds through the same add path.
 */
package com.cyderex.commons.startup;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.contributors.IUsageStatisticsContributor;
import com.google.common.base.Charsets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Counts how often features are used and, when the user opted in at activation, sends the counts
 * to the statistics service: at the URL of the system property
 * {@value #STATISTICS_SERVICE_URL_PROPERTY} (default {@value #DEFAULT_STATISTICS_SERVICE_URL},
 * this machine). The counts and the choice are kept in {@code UsageStatistics.properties} of the
 * user's {@code .cyderex} folder until they are sent.
 */
public final class UsageStatisticsManager {

	public static final String STATISTICS_SERVICE_URL_PROPERTY = "com.cyderex.statistics.url";
	public static final String DEFAULT_STATISTICS_SERVICE_URL = "http://localhost:4471/statistics";
	private static final String STATE_KEY = "state";
	/**
	 * Stored and sent like any feature count, but in whole seconds rather than uses.
	 */
	private static final String ACTIVE_TIME_KEY = "ACTIVE_SECONDS";
	private static final String CONTRIBUTORS_EXTENSION_POINT = "com.cyderex.commons.usageStatisticsContributors";

	public enum UsageStatisticsState {
		ENABLED, DISABLED
	}

	public enum UsageStatisticsType {
		WEB_GENERATION, MOBILE_GENERATION, MODEL_WARNING_GENERATION, WEBML_SAMPLES, WEBML_USER_GUIDE,
		WR_RELEASE_NOTES, WR_TUTORIAL, WR_WIKI;

		/**
		 * The count is keyed by the constant's name, e.g. WEB_GENERATION going from 3 to 4.
		 */
		public void increment() {
			add(name(), 1);
		}
	}

	private UsageStatisticsManager() {
	}

	private static File getFile() {
		return new File(SerialTypeHelper.getSettingsFolder(), "UsageStatistics.properties");
	}

	/**
	 * A missing file gives empty properties. A read error is logged and whatever was loaded is
	 * returned, so the next store overwrites the file with just that.
	 */
	private static Properties load() {
		Properties properties = new Properties();
		File file = getFile();
		if (file.isFile()) {
			InputStream in = null;
			try {
				in = new FileInputStream(file);
				properties.load(in);
			} catch (IOException e) {
				Logs.logError(e, "Could not read " + file, null);
			} finally {
				IOUtils.closeQuietly(in);
			}
		}
		return properties;
	}

	private static void store(Properties properties) {
		File file = getFile();
		OutputStream out = null;
		try {
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			properties.store(out, null);
		} catch (IOException e) {
			Logs.logError(e, "Could not write " + file, null);
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * A value that is not a number counts from zero, e.g. "abc" plus 1 is stored as "1".
	 */
	private static synchronized void add(String key, long amount) {
		Properties properties = load();
		long count = 0;
		try {
			count = Long.parseLong(properties.getProperty(key, "0"));
		} catch (NumberFormatException e) {
			// a damaged count starts again
		}
		properties.setProperty(key, Long.toString(count + amount));
		store(properties);
	}

	public static synchronized void setUsageStatistics(UsageStatisticsState state) {
		Properties properties = load();
		properties.setProperty(STATE_KEY, state.name());
		store(properties);
	}

	/** DISABLED until the user opted in. */
	public static synchronized UsageStatisticsState getUsageStatistics() {
		// A missing state, or any text other than exactly ENABLED, reads as DISABLED.
		return UsageStatisticsState.ENABLED.name().equals(load().getProperty(STATE_KEY)) ? UsageStatisticsState.ENABLED
				: UsageStatisticsState.DISABLED;
	}

	/**
	 * Sends the counts, the plug-ins' contributions, the edition and the version when the user
	 * opted in; the counts sent are then taken off the stored ones.
	 */
	public static void sendUsageStatistics() throws IOException {
		Properties sent;
		// The lock covers only the copy, so add is not blocked while the network call runs.
		synchronized (UsageStatisticsManager.class) {
			if (getUsageStatistics() != UsageStatisticsState.ENABLED) {
				return;
			}
			sent = load();
			// Removed so the choice is neither posted nor subtracted afterwards.
			sent.remove(STATE_KEY);
		}
		// The TreeMap sends keys sorted, and later puts win, so edition and version replace any
		// stored key of the same name.
		Map<String, String> values = new TreeMap<String, String>();
		for (String key : sent.stringPropertyNames()) {
			values.put(key, sent.getProperty(key));
		}
		values.put("edition", WRUIStartupPlugin.EDITION_ID.id);
		values.put("version", ProductUtils.VERSION);
		for (IUsageStatisticsContributor contributor : getContributors()) {
			// A failing contributor is logged and skipped, and the others are still sent.
			try {
				for (Map.Entry<String, String> entry : contributor.getUsageStatistics().entrySet()) {
					values.put(contributor.getName() + "." + entry.getKey(), entry.getValue());
				}
			} catch (Throwable e) {
				Logs.logError(e, "Usage statistics contributor failed", null);
			}
		}
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		String url = System.getProperty(STATISTICS_SERVICE_URL_PROPERTY, DEFAULT_STATISTICS_SERVICE_URL);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = connection.getOutputStream();
		try {
			out.write(body.toString().getBytes(Charsets.UTF_8));
		} finally {
			out.close();
		}
		// Reading the status waits for the answer. A status outside 2xx throws before the
		// subtraction, so the counts stay stored for the next attempt.
		int status = connection.getResponseCode();
		connection.disconnect();
		if (status / 100 != 2) {
			throw new IOException("The statistics service at " + url + " answered HTTP " + status);
		}
		synchronized (UsageStatisticsManager.class) {
			Properties properties = load();
			for (String key : sent.stringPropertyNames()) {
				try {
					// E.g. 5 stored now and 3 sent leaves 2; 3 stored now and 3 sent removes the
					// key. A value that no longer parses is dropped.
					long left = Long.parseLong(properties.getProperty(key, "0")) - Long.parseLong(sent.getProperty(key));
					if (left > 0) {
						properties.setProperty(key, Long.toString(left));
					} else {
						properties.remove(key);
					}
				} catch (NumberFormatException e) {
					properties.remove(key);
				}
			}
			store(properties);
		}
	}

	/**
	 * Outside the platform there is no registry, and no contributors are used. A contributor that
	 * cannot be created is logged and left out.
	 */
	private static IUsageStatisticsContributor[] getContributors() {
		if (Platform.getExtensionRegistry() == null) {
			return new IUsageStatisticsContributor[0];
		}
		IConfigurationElement[] elements = Platform.getExtensionRegistry()
				.getConfigurationElementsFor(CONTRIBUTORS_EXTENSION_POINT);
		List<IUsageStatisticsContributor> contributors = new ArrayList<IUsageStatisticsContributor>();
		for (IConfigurationElement element : elements) {
			try {
				contributors.add((IUsageStatisticsContributor) element.createExecutableExtension("class"));
			} catch (Throwable e) {
				Logs.logError(e, "Could not create usage statistics contributor " + element.getAttribute("class"), null);
			}
		}
		return contributors.toArray(new IUsageStatisticsContributor[0]);
	}

	/**
	 * Counts the seconds a workbench window of the IDE is the active one. Called on a thread of its own
	 * at the IDE's start, before the workbench exists: it waits for it.
	 */
	public static void installActivationTimeListener() throws InterruptedException {
		// Polls every half second, blocking the calling thread until the workbench is up.
		while (!PlatformUI.isWorkbenchRunning()) {
			Thread.sleep(500);
		}
		PlatformUI.getWorkbench().addWindowListener(new IWindowListener() {
			// Zero means no activation is being timed.
			private long activatedAt;

			@Override
			public void windowActivated(IWorkbenchWindow window) {
				activatedAt = System.currentTimeMillis();
			}

			@Override
			public void windowDeactivated(IWorkbenchWindow window) {
				if (activatedAt > 0) {
					// Adds whole elapsed seconds, e.g. 2,750 ms counts as 2. The reset stops a
					// close that follows a deactivation from counting the time twice.
					add(ACTIVE_TIME_KEY, (System.currentTimeMillis() - activatedAt) / 1000);
					activatedAt = 0;
				}
			}

			@Override
			public void windowOpened(IWorkbenchWindow window) {
			}

			@Override
			public void windowClosed(IWorkbenchWindow window) {
				// A close counts as a deactivation, so time spent in a window that is closed while
				// active is not lost.
				windowDeactivated(window);
			}
		});
	}
}
