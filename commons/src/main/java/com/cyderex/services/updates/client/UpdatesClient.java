/*
 * Builds a client from a list of service URLs and a version, then fetches each URL in turn with
 * the version as a query parameter. The first URL that returns parseable JSON decides the result.
 * Its releases are compared part by part as numbers to find the newest same-major and newest
 * later-major releases. A non-empty system property replaces the whole URL list when the client is
 * built.
 */
package com.cyderex.services.updates.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the update service which releases are newer than a version. The service answers
 * <code>GET url?version=V</code> with <code>{"releases":[{"version":…,"message":…}, …]}</code>.
 * The URLs are tried in turn until one answers; the system property
 * <code>cyderex.updates.url</code>, when set, is tried instead of them.
 */
public class UpdatesClient {

	public static final String URL_PROPERTY = "cyderex.updates.url";
	/**
	 * Milliseconds, used for both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 20000;

	private final List<String> urls;
	private final String version;

	private UpdatesClient(List<String> urls, String version) {
		this.urls = urls;
		this.version = version;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private final List<String> urls = new ArrayList<String>();
		private String version;

		/**
		 * Successive calls append, so URLs given in several calls are all kept in order.
		 */
		public Builder urls(List<String> urls) {
			this.urls.addAll(urls);
			return this;
		}

		public Builder version(String version) {
			this.version = version;
			return this;
		}

		public UpdatesClient build() {
			if (version == null) {
				throw new IllegalStateException("Missing version");
			}
			String override = System.getProperty(URL_PROPERTY);
			// A set but empty property counts as unset, so the builder's URLs are used.
			List<String> targets = override != null && override.length() > 0 ? java.util.Collections.singletonList(override) : urls;
			if (targets.isEmpty()) {
				throw new IllegalStateException("Missing update info urls");
			}
			// The list is copied, so later changes to the builder do not reach the built client.
			return new UpdatesClient(new ArrayList<String>(targets), version);
		}
	}

	/** The offered updates; an IOException when no URL answers. */
	public UpdatesStatus getStatus() throws IOException {
		IOException last = null;
		for (String url : urls) {
			try {
				// Both a failed request and a body without a "releases" array move on to the next
				// URL. Only the last URL's error is rethrown, and the builder's non-empty check
				// keeps it non-null.
				return computeStatus(version, new JSONObject(fetch(url)).getJSONArray("releases"));
			} catch (IOException e) {
				last = e;
			} catch (JSONException e) {
				last = new IOException("Update service " + url + " answered with invalid releases", e);
			}
		}
		throw last;
	}

	/** The newest same-major release and the newest later-major release above the version. */
	static UpdatesStatus computeStatus(String version, JSONArray releases) {
		int[] current = parse(version);
		String minorVersion = null, minorMessage = null, majorVersion = null, majorMessage = null;
		for (int i = 0; i < releases.length(); i++) {
			JSONObject release = releases.getJSONObject(i);
			String v = release.getString("version");
			int[] candidate = parse(v);
			// Releases equal to or older than the current version are skipped, so a release that
			// lists the current version offers nothing.
			if (compare(candidate, current) <= 0) {
				continue;
			}
			// Example: for current 2.3 and releases 2.4, 2.5, 3.0 and 3.1, the minor update is 2.5
			// and the major is 3.1.
			if (candidate[0] == current[0]) {
				if (minorVersion == null || compare(candidate, parse(minorVersion)) > 0) {
					minorVersion = v;
					// A release without a "message" key gives a null message, which UpdatesStatus
					// turns into an empty Optional.
					minorMessage = release.optString("message", null);
				}
			} else if (majorVersion == null || compare(candidate, parse(majorVersion)) > 0) {
				majorVersion = v;
				majorMessage = release.optString("message", null);
			}
		}
		return new UpdatesStatus(minorVersion, minorMessage, majorVersion, majorMessage);
	}

	private static int[] parse(String version) {
		// Any run of non-digits separates parts, so "2.10-rc1" gives [2, 10, 1]. A version with no
		// digits gives [0].
		String[] parts = version.split("[^0-9]+");
		List<Integer> numbers = new ArrayList<Integer>();
		for (String part : parts) {
			if (part.length() > 0) {
				// Parts longer than nine digits are cut to their first nine, so Integer.valueOf
				// cannot overflow int.
				numbers.add(Integer.valueOf(part.length() > 9 ? part.substring(0, 9) : part));
			}
		}
		int[] result = new int[Math.max(numbers.size(), 1)];
		for (int i = 0; i < numbers.size(); i++) {
			result[i] = numbers.get(i);
		}
		return result;
	}

	private static int compare(int[] a, int[] b) {
		// Missing trailing parts count as 0, so "2.1" equals "2.1.0", and 2.10 is greater than 2.9
		// because parts compare as numbers.
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? a[i] : 0, y = i < b.length ? b[i] : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	private String fetch(String url) throws IOException {
		// The version goes in a new query ("?version=2.3") or is appended to an existing one
		// ("&version=2.3").
		String query = (url.indexOf('?') == -1 ? "?" : "&") + "version=" + URLEncoder.encode(version, "UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(url + query).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		connection.setRequestProperty("Accept", "application/json");
		// Any status other than 200 is an IOException, so getStatus moves on to the next URL.
		if (connection.getResponseCode() != 200) {
			throw new IOException("Update service " + url + " answered " + connection.getResponseCode());
		}
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		// The whole body is buffered and decoded as UTF-8 whatever charset the response declares.
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
