package com.cyderex.commons.db.utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Helpers for Derby databases given by the properties "url" (jdbc:derby:NAME or
 * jdbc:derby://HOST:PORT/NAME, with optional ";attributes") and "derby.system.home" (the folder
 * a relative NAME lives in).
 */
public final class DerbyUtils {

	private static final Pattern URL_PATTERN = Pattern.compile("jdbc:derby:(?://([^:/]+)(?::(\\d+))?/)?([^;]*)(;.*)?");

	private DerbyUtils() {
	}

	/** The folder of the database. */
	public static File getDatabaseDirectory(Map<String, String> props) {
		Matcher m = matcher(props);
		File dir = new File(m.group(3));
		if (!dir.isAbsolute()) {
			String home = props.get("derby.system.home");
			dir = new File(home != null ? home : System.getProperty("user.dir"), m.group(3));
		}
		return dir;
	}

	/** Whether the database folder exists with its Derby service file. */
	public static boolean databaseExists(Map<String, String> props) {
		return new File(getDatabaseDirectory(props), "service.properties").isFile();
	}

	/** Deletes the database folder. */
	public static void deleteDatabase(Map<String, String> props) throws IOException {
		File dir = getDatabaseDirectory(props);
		if (dir.exists()) {
			FileUtils.deleteDirectory(dir);
		}
	}

	/**
	 * Shuts the Derby network server of the URL down (localhost:1527 for an embedded URL), through
	 * Derby's NetworkServerControl, which must be on the class path.
	 */
	public static void stopServer(Map<String, String> props) throws Exception {
		Matcher m = matcher(props);
		String host = m.group(1) != null ? m.group(1) : "localhost";
		int port = m.group(2) != null ? Integer.parseInt(m.group(2)) : 1527;
		Class<?> control = Class.forName("org.apache.derby.drda.NetworkServerControl");
		Constructor<?> constructor = control.getConstructor(InetAddress.class, int.class);
		Object server = constructor.newInstance(InetAddress.getByName(host), port);
		control.getMethod("shutdown").invoke(server);
	}

	private static Matcher matcher(Map<String, String> props) {
		String url = props.get("url");
		Matcher m = URL_PATTERN.matcher(url == null ? "" : url.trim());
		if (!m.matches() || m.group(3).isEmpty()) {
			throw new IllegalArgumentException("Not a Derby database URL: " + url);
		}
		return m;
	}

}
