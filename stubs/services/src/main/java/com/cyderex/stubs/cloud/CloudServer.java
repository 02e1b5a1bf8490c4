/*
 * Keeps accounts, keyed by API key, and their applications as JSON objects in memory behind one
 * synchronized handler. Each uploaded zip is unpacked into dataDir/domain/application after the
 * previous contents are deleted. Nothing is run or provisioned: an application's status changes
 * only at creation (SUSPENDED when free, otherwise RUNNING) and through the wakeup call. Its
 * database details are recorded and returned but no database is created, and every account
 * disappears when the process ends.
 */
package com.cyderex.stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the maker's CydeRex Cloud service, which cannot be had: a small HTTP server on this
 * machine speaking the JSON API of the IDE's cloud client. It keeps accounts (one domain each)
 * and their applications in memory, wakes suspended free applications, and deploys what a
 * controller is sent: the uploaded zip is unpacked into dataDir/domain/application.
 * <ul>
 * <li>POST /cloud/accounts {"name"} → {"apiKey","secretKey","domain"}</li>
 * <li>GET /cloud/domains → [{"name"}]</li>
 * <li>GET|POST /cloud/domains/D/applications → [application] | application ({"name","free","database"}; an application
 * created without a database gets a new one)</li>
 * <li>POST /cloud/domains/D/applications/A/wakeup</li>
 * <li>PUT /cloud/controllers/D/A/upload (application/zip)</li>
 * </ul>
 * Requests other than account creation carry X-Api-Key and X-Secret-Key.
 */
public class CloudServer {

	private static final class Account {
		final String apiKey = UUID.randomUUID().toString();
		final String secretKey = UUID.randomUUID().toString();
		final String domain;
		final Map<String, JSONObject> applications = new LinkedHashMap<String, JSONObject>();

		Account(String domain) {
			this.domain = domain;
		}
	}

	private final HttpServer server;
	private final File dataDir;
	private final Map<String, Account> accountsByKey = new LinkedHashMap<String, Account>();

	public CloudServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/cloud/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The base address clients use (the value of their cyderex.cloud.url setting). */
	public String getUrl() {
		return "http://localhost:" + getPort() + "/cloud";
	}

	/** Where an application's uploaded files are deployed. */
	public File getDeployDir(String domain, String application) {
		return new File(new File(dataDir, domain), application);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String[] path = exchange.getRequestURI().getPath().substring("/cloud/".length()).split("/");
			for (int i = 0; i < path.length; i++) {
				path[i] = URLDecoder.decode(path[i], "UTF-8");
			}
			String method = exchange.getRequestMethod();
			if (path.length == 1 && path[0].equals("accounts") && method.equals("POST")) {
				JSONObject request = new JSONObject(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
				String domain = request.getString("name").toLowerCase().replaceAll("[^a-z0-9]", "");
				for (Account account : accountsByKey.values()) {
					if (account.domain.equals(domain)) {
						throw new HttpError(409, "Domain " + domain + " already exists");
					}
				}
				Account account = new Account(domain);
				accountsByKey.put(account.apiKey, account);
				send(exchange, 200, new JSONObject().put("apiKey", account.apiKey).put("secretKey", account.secretKey).put("domain", domain)
						.toString());
				return;
			}
			Account account = accountsByKey.get(exchange.getRequestHeaders().getFirst("X-Api-Key"));
			if (account == null || !account.secretKey.equals(exchange.getRequestHeaders().getFirst("X-Secret-Key"))) {
				throw new HttpError(401, "Invalid API key or secret key");
			}
			if (path.length == 1 && path[0].equals("domains") && method.equals("GET")) {
				send(exchange, 200, new JSONArray().put(new JSONObject().put("name", account.domain)).toString());
			} else if (path.length >= 3 && path[0].equals("domains") && path[2].equals("applications")) {
				if (!path[1].equals(account.domain)) {
					throw new HttpError(404, "Unknown domain " + path[1]);
				}
				if (path.length == 3 && method.equals("GET")) {
					send(exchange, 200, new JSONArray(account.applications.values()).toString());
				} else if (path.length == 3 && method.equals("POST")) {
					JSONObject request = new JSONObject(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
					String name = request.getString("name");
					boolean free = request.optBoolean("free");
					JSONObject application = new JSONObject().put("name", name).put("free", free).put("status", free ? "SUSPENDED" : "RUNNING")
							.put("hostname", account.domain + "-" + name + ".localhost")
							.put("controllers", new JSONArray().put(getUrl() + "/controllers/" + account.domain + "/" + name));
					// each application comes with its database: the one the request describes, else a new MySQL one
					JSONObject database = request.optJSONObject("database");
					if (database == null) {
						database = new JSONObject().put("databaseName", account.domain + "_" + name).put("type", "MySQL")
								.put("privateHost", "db." + account.domain + ".localhost").put("publicHost", "localhost").put("jdbcPort", "3306")
								.put("username", account.domain).put("password", UUID.randomUUID().toString().substring(0, 12));
					}
					application.put("database", database);
					account.applications.put(name, application);
					send(exchange, 200, application.toString());
				} else if (path.length == 5 && path[4].equals("wakeup") && method.equals("POST")) {
					JSONObject application = application(account, path[3]);
					application.put("status", "RUNNING");
					send(exchange, 200, application.toString());
				} else {
					throw new HttpError(404, "Not found");
				}
			} else if (path.length == 4 && path[0].equals("controllers") && path[3].equals("upload") && method.equals("PUT")) {
				if (!path[1].equals(account.domain)) {
					throw new HttpError(403, "Not your domain " + path[1]);
				}
				application(account, path[2]);
				int files = deploy(getDeployDir(path[1], path[2]), exchange.getRequestBody());
				send(exchange, 200, new JSONObject().put("files", files).toString());
			} else {
				throw new HttpError(404, "Not found");
			}
		} catch (HttpError e) {
			send(exchange, e.code, new JSONObject().put("error", e.getMessage()).toString());
		} catch (Exception e) {
			send(exchange, 400, new JSONObject().put("error", String.valueOf(e)).toString());
		}
	}

	private static JSONObject application(Account account, String name) throws HttpError {
		JSONObject application = account.applications.get(name);
		if (application == null) {
			throw new HttpError(404, "Unknown application " + name);
		}
		return application;
	}

	/** Replaces the deployed files with the zip's; entries leaving the folder are refused. */
	private static int deploy(File target, InputStream body) throws IOException {
		if (target.exists()) {
			deleteTree(target);
		}
		target.mkdirs();
		String root = target.getCanonicalPath() + File.separator;
		int count = 0;
		try (ZipInputStream zip = new ZipInputStream(body)) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				File file = new File(target, entry.getName());
				if (!file.getCanonicalPath().startsWith(root)) {
					throw new IOException("Entry outside the application: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
					count++;
				}
			}
		}
		return count;
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static final class HttpError extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		HttpError(int code, String message) {
			super(message);
			this.code = code;
		}
	}
}
