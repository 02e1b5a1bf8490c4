package com.cyderex.commons.mf.ui.browsercontrol;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import com.cyderex.commons.base.Range;
import com.cyderex.commons.mf.ui.MFUIDebug;
import com.cyderex.commons.mf.ui.MFUIPlugin;

/**
 * The local server the browser extension talks to: it listens on the loopback address, on the
 * first free port of the preferred range, and runs the registered action named by the request
 * path with the query parameters. The port in use is published in the system property
 * BrowserControlManagerServerPort.
 */
public final class BrowserControlManager {

	public static final BrowserControlManager INSTANCE = new BrowserControlManager();

	public static final String PORT_RANGE_PREFERENCE = "RUNTIME_BROWSER_INTEGRATION_PORT_RANGE";

	public static final String DEFAULT_PORT_RANGE = "4480-4489";

	public static final String PORT_PROPERTY = "BrowserControlManagerServerPort";

	private final Map<String, BrowserControlActionResultHelper.IBrowserControlAction> actions = new ConcurrentHashMap<String, BrowserControlActionResultHelper.IBrowserControlAction>();

	private HttpServer server;

	private Integer currentPort;

	private BrowserControlManager() {
	}

	/** Parses "min-max" (or a single port) into a range of valid ports. */
	public static Range<Integer> computePortRange(String text) {
		String[] bounds = text.trim().split("\\s*-\\s*");
		int min = Integer.parseInt(bounds[0]);
		int max = bounds.length > 1 ? Integer.parseInt(bounds[1]) : min;
		if (bounds.length > 2 || min < 1 || max > 65535) {
			throw new IllegalArgumentException("Invalid port range " + text);
		}
		return Range.closed(min, max);
	}

	public void registerAction(BrowserControlActionResultHelper.IBrowserControlAction action) {
		actions.put(action.getId(), action);
	}

	public synchronized boolean isRunning() {
		return server != null;
	}

	public synchronized Integer getCurrentPort() {
		return currentPort;
	}

	private static String preferredRange() {
		String text = MFUIPlugin.getDefault() == null ? null
				: MFUIPlugin.getDefault().getPreferenceStore().getString(PORT_RANGE_PREFERENCE);
		return text == null || text.trim().length() == 0 ? DEFAULT_PORT_RANGE : text;
	}

	/**
	 * Stops the server if it runs and starts it on the first free port of the preferred range; a
	 * failure (no free port, a server that cannot start) is logged, leaving the server stopped.
	 */
	public synchronized void restart() {
		try {
			doRestart();
		} catch (IOException e) {
			com.cyderex.commons.eclipse.core.runtime.Logs.logError(e,
					MFUIPlugin.getDefault() != null ? MFUIPlugin.getDefault().getBundle() : null);
		}
	}

	private void doRestart() throws IOException {
		stop();
		Range<Integer> range = computePortRange(preferredRange());
		for (int port = range.min; port <= range.max; port++) {
			try {
				HttpServer candidate = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
				candidate.createContext("/", new HttpHandler() {
					public void handle(HttpExchange exchange) throws IOException {
						handleRequest(exchange);
					}
				});
				candidate.start();
				server = candidate;
				currentPort = port;
				System.setProperty(PORT_PROPERTY, String.valueOf(port));
				MFUIDebug.BROWSER_INTEGRATION.debug("Browser control listening on port %s", port);
				return;
			} catch (BindException e) {
				// port taken: try the next one
			}
		}
		throw new IOException("No free port in " + range.min + "-" + range.max);
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
			currentPort = null;
			System.clearProperty(PORT_PROPERTY);
		}
	}

	/**
	 * Runs the action of the path with the query parameters and writes its result. A request that a
	 * web page makes, which the browser marks with the page's origin or as cross-site or same-site,
	 * is refused: only the IDE's own callers and the browser extension run an action and read its
	 * result.
	 */
	void handleRequest(HttpExchange exchange) throws IOException {
		String origin = exchange.getRequestHeaders().getFirst("Origin");
		String site = exchange.getRequestHeaders().getFirst("Sec-Fetch-Site");
		if ((origin != null && origin.matches("(?i)https?:.*|null")) || "cross-site".equals(site) || "same-site".equals(site)) {
			exchange.sendResponseHeaders(403, -1);
			exchange.close();
			return;
		}
		String id = exchange.getRequestURI().getPath().replaceAll("^/|/$", "");
		BrowserControlActionResultHelper.IBrowserControlAction action = actions.get(id);
		BrowserControlActionResultHelper.IBrowserControlActionResult result;
		try {
			result = action == null
					? BrowserControlActionResultHelper.getBrowserControlActionResult("Unknown action " + id, false)
					: action.execute(parseQuery(exchange.getRequestURI().getRawQuery()));
		} catch (RuntimeException e) {
			result = BrowserControlActionResultHelper.getBrowserControlActionResult(String.valueOf(e.getMessage()), false);
		}
		if (result == null) {
			result = BrowserControlActionResultHelper.getBrowserControlActionResult("No result", false);
		}
		byte[] body = String.valueOf(result.getContent()).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", result.getContentType());
		exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
		exchange.sendResponseHeaders(result.isSuccess() ? 200 : 500, body.length);
		OutputStream out = exchange.getResponseBody();
		try {
			out.write(body);
		} finally {
			out.close();
		}
	}

	static Map<String, String> parseQuery(String query) {
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		if (query == null || query.length() == 0) {
			return parameters;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			parameters.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return parameters;
	}
}
