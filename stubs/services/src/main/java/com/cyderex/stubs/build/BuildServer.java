/*
 * Accepts a zipped application by POST /build, counts its files and chooses a package extension
 * from the words IOS, Windows or Android in the bundled launch configuration. It then serves the
 * upload back under /packages/ID/NAME. The stored package is the uploaded zip byte for byte under
 * the new extension: nothing is compiled or signed.
 */
package com.cyderex.stubs.build;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the maker's mobile build service, which cannot be had: a small HTTP server on this
 * machine. <code>POST /build</code> receives the generated application as a zip (with the launch
 * configuration as build-configuration.launch), checks it, stores it as the package of the
 * configuration's platform (.apk, .ipa or .appx, unsigned: no native compilation happens here) and
 * answers {"url", "problems"}. <code>GET /packages/ID/NAME</code> serves the package;
 * <code>?type=plist</code> gives the iOS install manifest pointing at it.
 */
public class BuildServer {

	private final HttpServer server;
	private final File dataDir;

	public BuildServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/build", this::build);
		server.createContext("/packages/", this::download);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The value of the IDE's cyderex.build.url setting. */
	public String getUrl() {
		return "http://localhost:" + server.getAddress().getPort() + "/build";
	}

	private void build(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			send(exchange, 405, "application/json", new JSONObject().put("error", "POST only").toString());
			return;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(body);
		String project = String.valueOf(exchange.getRequestHeaders().getFirst("X-Project")).replaceAll("[^A-Za-z0-9._-]", "_");
		JSONArray problems = new JSONArray();
		String configuration = null;
		boolean hasIndex = false;
		int files = 0;
		try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(body.toByteArray()))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				if (entry.getName().equals("build-configuration.launch")) {
					configuration = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
				} else if (!entry.isDirectory()) {
					files++;
					hasIndex |= entry.getName().endsWith("index.html");
				}
			}
		}
		if (files == 0) {
			problems.put(new JSONObject().put("severity", "ERROR").put("message", "The application is empty"));
			send(exchange, 200, "application/json", new JSONObject().put("problems", problems).toString());
			return;
		}
		if (!hasIndex) {
			problems.put(new JSONObject().put("severity", "WARNING").put("message", "The application has no index.html start page"));
		}
		String extension = configuration == null ? "zip" : configuration.contains("IOS") ? "ipa" : configuration.contains("Windows") ? "appx"
				: configuration.contains("Android") ? "apk" : "zip";
		String id = UUID.randomUUID().toString();
		File file = new File(new File(dataDir, id), project + "." + extension);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), body.toByteArray());
		problems.put(new JSONObject().put("severity", "INFO").put("message", "Package built unsigned by the local build stand-in"));
		String url = getUrl().replace("/build", "/packages/") + id + "/" + file.getName();
		send(exchange, 200, "application/json", new JSONObject().put("url", url).put("problems", problems).toString());
	}

	private void download(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().substring("/packages/".length()).split("/");
		File file = parts.length == 2 && parts[0].matches("[0-9a-f-]+") && parts[1].matches("[A-Za-z0-9._-]+") ? new File(new File(dataDir,
				parts[0]), parts[1]) : null;
		if (file == null || !file.isFile()) {
			send(exchange, 404, "text/plain", "No such package");
			return;
		}
		String query = String.valueOf(exchange.getRequestURI().getQuery());
		if (query.contains("type=plist")) {
			String url = getUrl().replace("/build", "/packages/") + parts[0] + "/" + parts[1];
			send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict><key>items</key><array><dict>"
					+ "<key>assets</key><array><dict><key>kind</key><string>software-package</string><key>url</key><string>" + url
					+ "</string></dict></array></dict></array></dict></plist>\n");
			return;
		}
		exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + parts[1] + "\"");
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, file.length());
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}

	private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
