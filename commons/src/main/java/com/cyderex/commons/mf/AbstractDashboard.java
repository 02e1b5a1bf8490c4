package com.cyderex.commons.mf;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * A dashboard served to a browser by a small HTTP server of this machine: it shows items (e.g. the
 * builds of a project) made of named fields. A page long-polls {@code pollPath?version=N}: the
 * answer (JSON {version, items}) comes as soon as a field changed after version N, or after the
 * poll timeout. Other paths are resources of the dashboard's class ({@link #retrieveResource}).
 */
public abstract class AbstractDashboard {

	/** A field of an item, by its name in the JSON items. */
	public interface Field {
		String getFieldName();
	}

	private final HttpServer server;
	private final long pollTimeout;
	private final String pollPath;
	private final String resourcesPath;
	private final Map<String, Map<Field, Object>> items = new LinkedHashMap<String, Map<Field, Object>>();
	private long version;
	private long lastPollTime;
	private boolean browserOpened;

	/**
	 * @param serverPort the port of the server (0: any free one).
	 * @param resourcesPath the folder (of the class path of the dashboard's class) of its pages.
	 */
	protected AbstractDashboard(int serverPort, long pollTimeout, String pollPath, String resourcesPath) throws IOException {
		this.pollTimeout = pollTimeout;
		this.pollPath = pollPath;
		this.resourcesPath = resourcesPath != null ? resourcesPath : "";
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), serverPort), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(new java.util.concurrent.ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "Dashboard");
				thread.setDaemon(true);
				return thread;
			}
		}));
		server.start();
	}

	/** The address of the dashboard. */
	public final URL getUrl() {
		try {
			return new URL("http", server.getAddress().getHostString(), server.getAddress().getPort(), "/");
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	public void dispose() {
		server.stop(0);
	}

	/** Opens the dashboard in a browser. */
	protected abstract void openBrowser(URL url);

	/**
	 * Opens the dashboard unless it is already open (a page polled during the last poll timeout).
	 */
	protected final void ensureBrowserOpen() {
		boolean open;
		synchronized (this) {
			open = !browserOpened || System.currentTimeMillis() - lastPollTime > 2 * pollTimeout;
			browserOpened = true;
		}
		if (open) {
			openBrowser(getUrl());
		}
	}

	/** The fields a new item starts with. */
	protected abstract Map<Field, Object> createInitialFields(String itemName);

	public final synchronized Set<String> itemNames() {
		return new LinkedHashSet<String>(items.keySet());
	}

	public final synchronized Object readItemField(String itemName, Field field) {
		Map<Field, Object> fields = items.get(itemName);
		return fields != null ? fields.get(field) : null;
	}

	/**
	 * Changes a field (the item is made with its initial fields first); waiting pages get it.
	 */
	public final synchronized void updateItemField(String itemName, Field field, Object value) {
		Map<Field, Object> fields = items.get(itemName);
		if (fields == null) {
			fields = new LinkedHashMap<Field, Object>(createInitialFields(itemName));
			items.put(itemName, fields);
		}
		fields.put(field, value);
		version++;
		notifyAll();
	}

	/**
	 * The resource of a path (under the resources folder, from the class path of the dashboard's
	 * class), null if none.
	 */
	protected URL retrieveResource(String path) {
		int query = path.indexOf('?');
		return getClass().getResource(resourcesPath + (query < 0 ? path : path.substring(0, query)));
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals(pollPath)) {
			byte[] body = poll(exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.getResponseHeaders().set("Cache-Control", "no-cache");
			send(exchange, 200, body);
			return;
		}
		String query = exchange.getRequestURI().getRawQuery();
		URL resource = retrieveResource(query != null ? path + "?" + query : path);
		if (resource == null) {
			send(exchange, 404, ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		InputStream in = resource.openStream();
		try {
			byte[] body = com.google.common.io.ByteStreams.toByteArray(in);
			String contentType = java.net.URLConnection.guessContentTypeFromName(resource.getPath());
			if (contentType != null) {
				exchange.getResponseHeaders().set("Content-Type", contentType);
			}
			send(exchange, 200, body);
		} finally {
			in.close();
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private synchronized String poll(String query) {
		long known = -1;
		if (query != null) {
			for (String parameter : query.split("&")) {
				if (parameter.startsWith("version=")) {
					try {
						known = Long.parseLong(parameter.substring("version=".length()));
					} catch (NumberFormatException e) {
						known = -1;
					}
				}
			}
		}
		lastPollTime = System.currentTimeMillis();
		long deadline = lastPollTime + pollTimeout;
		while (version <= known) {
			long wait = deadline - System.currentTimeMillis();
			if (wait <= 0) {
				break;
			}
			try {
				wait(wait);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		JSONObject json = new JSONObject();
		json.put("version", version);
		JSONObject itemsJson = new JSONObject();
		for (Map.Entry<String, Map<Field, Object>> item : items.entrySet()) {
			JSONObject fieldsJson = new JSONObject();
			for (Map.Entry<Field, Object> field : item.getValue().entrySet()) {
				fieldsJson.put(field.getKey().getFieldName(), field.getValue() == null ? JSONObject.NULL
						: JSONObject.wrap(field.getValue()));
			}
			itemsJson.put(item.getKey(), fieldsJson);
		}
		json.put("items", itemsJson);
		return json.toString();
	}
}
