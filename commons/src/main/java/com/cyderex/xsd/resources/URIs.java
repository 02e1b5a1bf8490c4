package com.cyderex.xsd.resources;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;

/** Opens the content a URI names. */
public final class URIs {

	private static final int TIMEOUT = 30000;

	private URIs() {
	}

	/** Opens a file URI directly and any other URI through its URL connection (redirects followed). */
	public static InputStream getInputStream(URI uri) throws IOException {
		if (uri == null) {
			throw new IllegalArgumentException("URI cannot be null.");
		}
		if ("file".equals(uri.getScheme())) {
			return new FileInputStream(new File(uri));
		}
		if (!uri.isAbsolute()) {
			return new FileInputStream(new File(uri.getPath()));
		}
		URLConnection connection = uri.toURL().openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		if (connection instanceof HttpURLConnection) {
			HttpURLConnection http = (HttpURLConnection) connection;
			http.setInstanceFollowRedirects(true);
			int code = http.getResponseCode();
			if (code >= 400) {
				http.disconnect();
				throw new IOException("HTTP " + code + " reading " + uri);
			}
		}
		return connection.getInputStream();
	}

	/** Opens the URI through the locator when there is one (which may cache it), directly otherwise. */
	public static InputStream getInputStream(URI uri, IResourceLocator locator) throws Exception {
		if (locator != null) {
			InputStream in = locator.getResourceStream(uri);
			if (in != null) {
				return in;
			}
		}
		return getInputStream(uri);
	}
}
