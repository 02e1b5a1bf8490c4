package com.cyderex.commons.startup;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The licence engine: activates the stored credentials ({@link SerialTypeHelper}) against the
 * licence service and holds the resulting {@link Configuration}.
 * <p>
 * The service is reached at the URL of the system property {@value #LICENSE_SERVICE_URL_PROPERTY}
 * (default {@value #DEFAULT_LICENSE_SERVICE_URL}, this machine). The maker's licence service and
 * the format of its accepted licences can't be had here: no answer of the service is taken as an
 * accepted licence, so the configuration stays null and every check that needs it refuses.
 */
public final class Engine {

	public static final String LICENSE_SERVICE_URL_PROPERTY = "com.cyderex.licensing.url";
	public static final String DEFAULT_LICENSE_SERVICE_URL = "http://localhost:4470/licensing/activate";

	public enum RestartResult {
		OK, FAILED
	}

	private static volatile Configuration currentConfiguration;
	private static volatile String lastMessage = "CydeRex has not been activated.";

	private Engine() {
	}

	/** The configuration of the accepted activation, or null when there is none. */
	public static Configuration getCurrentConfiguration() {
		return currentConfiguration;
	}

	/**
	 * Activates the stored credentials with the licence service. Without stored credentials
	 * nothing is sent. The service's answer is kept as the message that {@link #restart(Shell)}
	 * shows.
	 */
	public static synchronized void restart() {
		if (currentConfiguration != null) {
			return;
		}
		CredentialsInfo credentials = SerialTypeHelper.getCredentials();
		if (Strings.isNullOrEmpty(credentials.name) || Strings.isNullOrEmpty(credentials.password)) {
			lastMessage = "CydeRex has not been activated: no user name and password are stored.";
			return;
		}
		String url = System.getProperty(LICENSE_SERVICE_URL_PROPERTY, DEFAULT_LICENSE_SERVICE_URL);
		try {
			String body = new StringBuilder("name=").append(encode(credentials.name)).append("&password=")
					.append(encode(credentials.password)).append("&serial=").append(encode(credentials.serial))
					.append("&edition=").append(encode(WRUIStartupPlugin.EDITION_ID.id)).append("&version=")
					.append(encode(ProductUtils.VERSION)).toString();
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			try {
				out.write(body.getBytes(Charsets.UTF_8));
			} finally {
				out.close();
			}
			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String answer = in == null ? "" : IOUtils.toString(in, Charsets.UTF_8).trim();
			IOUtils.closeQuietly(in);
			connection.disconnect();
			lastMessage = "The licence service refused the activation of " + credentials.name
					+ (answer.isEmpty() ? " (HTTP " + status + ")." : ":\n" + answer);
		} catch (IOException e) {
			lastMessage = "The licence service at " + url + " could not be reached: " + e.getMessage();
		}
	}

	/**
	 * {@link #restart()}, then OK when a configuration exists; otherwise the reason is shown on the
	 * shell (when given) and FAILED is returned.
	 */
	public static RestartResult restart(Shell shell) {
		restart();
		if (currentConfiguration != null) {
			return RestartResult.OK;
		}
		if (shell != null && !shell.isDisposed()) {
			MessageDialog.openError(shell, "Activation", lastMessage);
		}
		return RestartResult.FAILED;
	}

	/** The activated user, else the stored one, else the system user. */
	public static String getCurrentUser() {
		Configuration configuration = currentConfiguration;
		if (configuration != null && !Strings.isNullOrEmpty(configuration.getCredentialsInfo().name)) {
			return configuration.getCredentialsInfo().name;
		}
		String name = SerialTypeHelper.getCredentials().name;
		return name.isEmpty() ? System.getProperty("user.name") : name;
	}

	/** The version of the installed IDE. */
	public static String getIDEFeatureVersion() {
		return ProductUtils.CYDEREX_VERSION.fullVersion;
	}

	private static String encode(String value) throws IOException {
		return URLEncoder.encode(Strings.nullToEmpty(value), "UTF-8");
	}
}
