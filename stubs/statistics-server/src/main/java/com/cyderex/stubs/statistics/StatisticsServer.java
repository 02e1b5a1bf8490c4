package com.cyderex.stubs.statistics;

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
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the maker's usage statistics service, which can't be had here. It records the
 * usage counts the IDE sends (POST of name=value pairs at {@value #PATH}) on this machine, and
 * appends each report as one line to the log file when one is given.
 * <p>
 * {@code java -jar com.cyderex.stubs.statistics-server.jar [PORT [PORT_FILE [LOG_FILE]]]}: port 0
 * takes a free one; the port taken is written to PORT_FILE.
 */
public final class StatisticsServer {

	public static final String PATH = "/statistics";

	private final HttpServer server;
	private final String logFile;
	private final List<Map<String, String>> reports = new CopyOnWriteArrayList<Map<String, String>>();

	private StatisticsServer(HttpServer server, String logFile) {
		this.server = server;
		this.logFile = logFile;
	}

	/** Listens on the port of this machine (0: a free one); logFile may be null. */
	public static StatisticsServer start(int port, String logFile) throws IOException {
		HttpServer httpServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		final StatisticsServer statisticsServer = new StatisticsServer(httpServer, logFile);
		httpServer.createContext(PATH, exchange -> statisticsServer.handle(exchange));
		httpServer.start();
		return statisticsServer;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				answer(exchange, 405, "POST only");
				return;
			}
			Map<String, String> report = parseForm(readAll(exchange.getRequestBody()));
			reports.add(Collections.unmodifiableMap(report));
			if (logFile != null) {
				Files.write(Paths.get(logFile), (report + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
			answer(exchange, 200, "Recorded " + report.size() + " values");
		} finally {
			exchange.close();
		}
	}

	/** The address the IDE's statistics setting points at. */
	public String getUrl() {
		return "http://localhost:" + getPort() + PATH;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The reports received, oldest first. */
	public List<Map<String, String>> getReports() {
		return Collections.unmodifiableList(reports);
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> parseForm(String body) throws IOException {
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

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		StatisticsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 4471, args.length > 2 ? args[2] : null);
		if (args.length > 1) {
			Files.write(Paths.get(args[1]), Integer.toString(server.getPort()).getBytes(StandardCharsets.UTF_8));
		}
		System.out.println("Usage statistics service stand-in at " + server.getUrl());
	}
}
