/*
 * Wraps the service's JSON-over-HTTP API. The listing methods and wakeupApplication build URLs
 * under the normalized base URL, and every call goes through request, which sets the key headers
 * and timeouts, writes any body and reads the whole reply with readAll. A reply with status 400 or
 * higher becomes an IOException, whose message is the JSON "error" field when the body parses as
 * JSON and the raw text otherwise. The client keeps no state beyond its three final fields.
 */
package com.cyderex.cloud.client;

import com.cyderex.cloud.CloudApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the CydeRex Cloud service: JSON over HTTP, each request signed with the account's
 * API key and secret key (headers X-Api-Key and X-Secret-Key).
 */
public class CydeRexCloudClient {

	/**
	 * Connect and read timeout in milliseconds, so 60 seconds, set on every request.
	 */
	private static final int TIMEOUT = 60000;

	private final String baseUrl;
	private final String apiKey;
	private final String secretKey;

	public CydeRexCloudClient(String baseUrl, String apiKey, String secretKey) {
		this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
		this.apiKey = apiKey;
		this.secretKey = secretKey;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public List<Domain> getDomains() throws IOException {
		// The reply is read as a JSON array of objects, each with a "name"; any other fields are
		// ignored.
		JSONArray array = new JSONArray(new String(request("GET", baseUrl + "/domains", null, null), StandardCharsets.UTF_8));
		List<Domain> domains = new ArrayList<Domain>();
		for (int i = 0; i < array.length(); i++) {
			domains.add(new Domain(array.getJSONObject(i).getString("name")));
		}
		return domains;
	}

	public List<CloudApplication> getApplications(Domain domain) throws IOException {
		JSONArray array = new JSONArray(new String(request("GET", appsUrl(domain.getName()), null, null), StandardCharsets.UTF_8));
		List<CloudApplication> applications = new ArrayList<CloudApplication>();
		for (int i = 0; i < array.length(); i++) {
			applications.add(CloudApplication.fromJson(this, domain, array.getJSONObject(i)));
		}
		return applications;
	}

	/** Asks the service to resume a suspended application; it reports RUNNING once started. */
	public void wakeupApplication(String domainName, String applicationName) throws IOException {
		// An empty array rather than null makes request send a zero-length POST with a JSON
		// content type; the reply is discarded.
		request("POST", appsUrl(domainName) + "/" + encode(applicationName) + "/wakeup", "application/json", new byte[0]);
	}

	/** Sends a body with PUT to a URL of the service (a controller's upload address). */
	public byte[] put(String url, String contentType, byte[] body) throws IOException {
		return request("PUT", url, contentType, body);
	}

	private String appsUrl(String domainName) throws IOException {
		return baseUrl + "/domains/" + encode(domainName) + "/applications";
	}

	private static String encode(String value) throws IOException {
		// URLEncoder uses form encoding, which turns a space into "+"; swapping that for %20 fits
		// a path segment, so "my app" becomes "my%20app". A literal plus is already %2B by then,
		// so it is untouched.
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
	}

	private byte[] request(String method, String url, String contentType, byte[] body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		connection.setRequestProperty("X-Api-Key", apiKey);
		connection.setRequestProperty("X-Secret-Key", secretKey);
		connection.setRequestProperty("Accept", "application/json");
		// A null body means no output is opened, which is what makes the GET calls bodiless.
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			// Fixed-length streaming sends Content-Length from the array size instead of buffering
			// the body inside the connection.
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
		}
		int code = connection.getResponseCode();
		// For error statuses HttpURLConnection throws from getInputStream, so those replies are
		// read from the error stream instead; that stream may be null, and readAll then returns an
		// empty array.
		InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
		byte[] response = readAll(in);
		if (code >= 400) {
			String message = new String(response, StandardCharsets.UTF_8);
			try {
				// optString falls back to the whole text when the JSON object has no "error" key.
				message = new JSONObject(message).optString("error", message);
			} catch (Exception e) {
				// not JSON: the plain text is the message
			}
			throw new IOException("CydeRex Cloud " + method + " " + url + " failed (" + code + "): " + message);
		}
		return response;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
		}
		return out.toByteArray();
	}
}
