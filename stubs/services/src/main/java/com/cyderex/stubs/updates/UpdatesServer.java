/*
 * Releases are filtered by compare, which splits versions on non-digit runs and compares the
 * numbers, a missing part counting as 0: 8.10 is newer than 8.9, and 8.6 equals 8.6.0. Without a
 * version parameter every release is returned.
 */
package com.cyderex.stubs.updates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the maker's update-information service, which cannot be had: a small HTTP server on
 * this machine. <code>GET /updates?version=V</code> answers <code>{"releases":[…]}</code> with the
 * releases (from the list it was started with) newer than V.
 */
public class UpdatesServer {

	private final HttpServer server;
	private final JSONArray releases;

	/** The releases: [{"version": "8.6.1", "message": "…"}, …]. */
	public UpdatesServer(int port, JSONArray releases) throws IOException {
		this.releases = releases;
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/updates", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String getUrl() {
		return "http://localhost:" + server.getAddress().getPort() + "/updates";
	}

	private void handle(HttpExchange exchange) throws IOException {
		String version = null;
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query != null ? query.split("&") : new String[0]) {
			if (pair.startsWith("version=")) {
				version = URLDecoder.decode(pair.substring("version=".length()), "UTF-8");
			}
		}
		JSONArray newer = new JSONArray();
		for (int i = 0; i < releases.length(); i++) {
			JSONObject release = releases.getJSONObject(i);
			if (version == null || compare(release.getString("version"), version) > 0) {
				newer.put(release);
			}
		}
		byte[] body = new JSONObject().put("releases", newer).toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static int compare(String a, String b) {
		String[] x = a.split("[^0-9]+"), y = b.split("[^0-9]+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0, q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (p != q) {
				return p < q ? -1 : 1;
			}
		}
		return 0;
	}
}
