package com.cyderex.stubs.licensing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the maker's licence service, which can't be had here. It answers the IDE's
 * activation requests (POST of name, password, serial, edition, version at {@value #PATH}) on this
 * machine, records each one without its password, and always refuses it.
 * <p>
 * {@code java -jar com.cyderex.stubs.licence-server.jar [PORT [PORT_FILE]]}: port 0 takes a free
 * one; the port taken is written to PORT_FILE.
 */
public final class LicenceServer {

	public static final String PATH = "/licensing/activate";
	static final String REFUSAL = "Activation refused: this licence service stand-in accepts no credentials.";

	private final HttpServer server;
	private final List<Map<String, String>> requests = new CopyOnWriteArrayList<Map<String, String>>();

	private LicenceServer(HttpServer server) {
		this.server = server;
	}

	/** Listens on the port of this machine (0: a free one). */
	public static LicenceServer start(int port) throws IOException {
		HttpServer httpServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		final LicenceServer licenceServer = new LicenceServer(httpServer);
		httpServer.createContext(PATH, exchange -> licenceServer.handle(exchange));
		httpServer.start();
		return licenceServer;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				answer(exchange, 405, "POST only");
				return;
			}
			Map<String, String> request = parseForm(readAll(exchange.getRequestBody()));
			request.remove("password");
			requests.add(Collections.unmodifiableMap(request));
			answer(exchange, 403, REFUSAL);
		} finally {
			exchange.close();
		}
	}

	/** The address the IDE's licence setting points at. */
	public String getUrl() {
		return "http://localhost:" + getPort() + PATH;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The activation requests received, oldest first, without passwords. */
	public List<Map<String, String>> getRequests() {
		return Collections.unmodifiableList(requests);
	}

	public void stop() {
		server.stop(0);
	}

	static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int index = pair.indexOf('=');
			String key = index < 0 ? pair : pair.substring(0, index);
			String value = index < 0 ? "" : pair.substring(index + 1);
			values.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return values;
	}

	static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		LicenceServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 4470);
		if (args.length > 1) {
			Files.write(Paths.get(args[1]), Integer.toString(server.getPort()).getBytes(StandardCharsets.UTF_8));
		}
		System.out.println("Licence service stand-in (refuses every activation) at " + server.getUrl());
	}
}
