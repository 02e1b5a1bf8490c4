/*
 * An HTTP server bound to the loopback address keeps users, their keys, domains and applications
 * in memory and answers broker REST calls from them; the constructor registers the handlers, and
 * nothing is answered until start. Each REST request is first authenticated. Its path after
 * /broker/rest/ is then URL-decoded segment by segment and dispatched on the first segment, with
 * domain calls handed to handleDomain and key calls to handleKeys. Replies and failures both go
 * through send, which wraps them in one JSON envelope: a thrown HttpError becomes an error reply
 * with its code, and any other exception becomes a 500. Both handlers are synchronized, so the
 * shared maps are changed by one request at a time, and every href is built from getUrl, so links
 * name the port actually bound.
 */
package com.cyderex.stubs.openshift;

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
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for an OpenShift (v2) broker, which is not rebuilt: a plain HTTP server on this machine
 * answering the broker REST API (/broker/rest/..., JSON, API version 1.2) for the calls the IDE
 * makes through the OpenShift client library: API links, user, SSH keys, domains, applications
 * (list, create, show, delete), cartridges and environment variables. State is kept in memory. A
 * login is registered with its password the first time it is used (basic authentication); a
 * different password is refused afterwards.
 * <p>
 * Each application gets a bare git repository under dataDir/git/DOMAIN/APP.git, named by its
 * git_url (a file: URL), so a deploy is a plain git push; its app_url
 * (http://localhost:PORT/apps/DOMAIN/APP/) serves webapps/ROOT of the last pushed commit. No
 * gear runs, and there is no SSH (no port forwarding).
 */
public class OpenShiftServer {

	private static final String REST = "/broker/rest/";
	private static final String[][] STANDALONE = { { "jbossews-1.0", "Tomcat 6 (JBoss EWS 1.0)" }, { "jbossews-2.0", "Tomcat 7 (JBoss EWS 2.0)" },
			{ "jbossas-7", "JBoss Application Server 7" } };
	private static final String[][] EMBEDDED = { { "mysql-5.5", "MySQL 5.5" }, { "postgresql-9.2", "PostgreSQL 9.2" } };

	private static final class User {
		final String password;
		final Map<String, JSONObject> keys = new LinkedHashMap<String, JSONObject>();

		User(String password) {
			this.password = password;
		}
	}

	private static final class Domain {
		final String id;
		final String owner;
		final Map<String, Application> applications = new LinkedHashMap<String, Application>();

		Domain(String id, String owner) {
			this.id = id;
			this.owner = owner;
		}
	}

	private static final class Application {
		final String name;
		final String uuid = UUID.randomUUID().toString().replace("-", "");
		final String framework;
		final String created = timestamp(new Date());
		final Map<String, JSONObject> embedded = new LinkedHashMap<String, JSONObject>();
		final Map<String, String> environment = new LinkedHashMap<String, String>();

		Application(String name, String framework) {
			this.name = name;
			this.framework = framework;
		}
	}

	private final HttpServer server;
	private final File dataDir;
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, Domain> domains = new LinkedHashMap<String, Domain>();
	private final SecureRandom random = new SecureRandom();

	public OpenShiftServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(REST, this::handle);
		server.createContext("/apps/", this::serveApplication);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The server URL of an OpenShift account pointing at this stand-in. */
	public String getUrl() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	/** The bare git repository of an application (its git_url). */
	public File getRepository(String domain, String application) {
		return new File(new File(new File(dataDir, "git"), domain), application + ".git");
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String login = authenticate(exchange);
			String[] path = exchange.getRequestURI().getPath().substring(REST.length()).split("/");
			for (int i = 0; i < path.length; i++) {
				path[i] = URLDecoder.decode(path[i], "UTF-8");
			}
			String method = exchange.getRequestMethod();
			JSONObject body = method.equals("POST") || method.equals("PUT") ? readJson(exchange) : new JSONObject();
			String resource = path[0];
			if (path.length == 1 && resource.equals("api")) {
				JSONObject links = new JSONObject();
				link(links, "GET_USER", "GET", "user");
				link(links, "LIST_DOMAINS", "GET", "domains");
				link(links, "ADD_DOMAIN", "POST", "domains");
				link(links, "LIST_CARTRIDGES", "GET", "cartridges");
				send(exchange, 200, "links", links);
			} else if (path.length == 1 && resource.equals("user")) {
				// max_gears is fixed at 3 for every login, whereas the real broker reports each
				// account's own gear limit; consumed_gears counts one gear per application in the
				// login's domains, and createApplication never refuses a request for going over
				// the limit.
				send(exchange, 200, "user", new JSONObject().put("id", login).put("login", login).put("max_gears", 3)
						.put("consumed_gears", consumedGears(login)).put("links", link(link(new JSONObject(), "LIST_KEYS", "GET", "user/keys"),
								"ADD_KEY", "POST", "user/keys")));
			} else if (resource.equals("user") && path.length >= 2 && path[1].equals("keys")) {
				handleKeys(exchange, users.get(login), path, method, body);
			} else if (path.length == 1 && resource.equals("cartridges")) {
				// The catalogue is fixed to the three web and two embedded cartridges of
				// STANDALONE and EMBEDDED, unlike the real broker, whose list comes from the
				// cartridges it has installed.
				JSONArray cartridges = new JSONArray();
				for (String[] cartridge : STANDALONE) {
					cartridges.put(cartridge(cartridge[0], cartridge[1], "standalone"));
				}
				for (String[] cartridge : EMBEDDED) {
					cartridges.put(cartridge(cartridge[0], cartridge[1], "embedded"));
				}
				send(exchange, 200, "cartridges", cartridges);
			} else if (path.length == 1 && resource.equals("domains") && method.equals("GET")) {
				JSONArray list = new JSONArray();
				for (Domain domain : domains.values()) {
					if (domain.owner.equals(login)) {
						list.put(domainJson(domain));
					}
				}
				send(exchange, 200, "domains", list);
			} else if (path.length == 1 && resource.equals("domains") && method.equals("POST")) {
				String id = body.optString("id", "");
				if (!id.matches("[a-z0-9]{1,16}")) {
					throw new HttpError(422, "Namespace '" + id + "' must be 1 to 16 lowercase letters or digits", "id");
				}
				if (domains.containsKey(id)) {
					throw new HttpError(422, "Namespace '" + id + "' is already in use", "id");
				}
				Domain domain = new Domain(id, login);
				domains.put(id, domain);
				send(exchange, 201, "domain", domainJson(domain));
			} else if (resource.equals("domain") && path.length >= 2) {
				Domain domain = domains.get(path[1]);
				if (domain == null || !domain.owner.equals(login)) {
					throw new HttpError(404, "Domain '" + path[1] + "' not found", null);
				}
				handleDomain(exchange, domain, path, method, body);
			} else {
				throw new HttpError(404, "No resource " + exchange.getRequestURI().getPath(), null);
			}
		} catch (HttpError e) {
			send(exchange, e.code, e, null);
		} catch (Exception e) {
			send(exchange, 500, new HttpError(500, String.valueOf(e.getMessage()), null), null);
		}
	}

	private String authenticate(HttpExchange exchange) throws HttpError {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			throw new HttpError(401, "Authentication required", null);
		}
		String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = credentials.indexOf(':');
		String login = colon < 0 ? credentials : credentials.substring(0, colon);
		String password = colon < 0 ? "" : credentials.substring(colon + 1);
		User user = users.get(login);
		if (user == null && login.length() > 0) {
			users.put(login, new User(password));
		} else if (user == null || !user.password.equals(password)) {
			throw new HttpError(401, "Invalid user credentials", null);
		}
		return login;
	}

	private void handleKeys(HttpExchange exchange, User user, String[] path, String method, JSONObject body) throws Exception {
		if (path.length == 2 && method.equals("GET")) {
			JSONArray keys = new JSONArray();
			for (JSONObject key : user.keys.values()) {
				keys.put(key);
			}
			send(exchange, 200, "keys", keys);
		} else if (path.length == 2 && method.equals("POST")) {
			String name = body.optString("name", "");
			if (name.length() == 0 || user.keys.containsKey(name)) {
				throw new HttpError(422, "Key name '" + name + "' is missing or already in use", "name");
			}
			String href = "user/keys/" + name;
			JSONObject key = new JSONObject().put("name", name).put("type", body.optString("type")).put("content", body.optString("content"))
					.put("links", link(link(new JSONObject(), "UPDATE", "PUT", href), "DELETE", "DELETE", href));
			user.keys.put(name, key);
			send(exchange, 201, "key", key);
		} else if (path.length == 3 && method.equals("DELETE") && user.keys.remove(path[2]) != null) {
			send(exchange, 200, null, null);
		} else if (path.length == 3 && method.equals("PUT") && user.keys.containsKey(path[2])) {
			JSONObject key = user.keys.get(path[2]);
			key.put("type", body.optString("type", key.optString("type"))).put("content", body.optString("content", key.optString("content")));
			send(exchange, 200, "key", key);
		} else {
			throw new HttpError(404, "SSH key not found", null);
		}
	}

	private void handleDomain(HttpExchange exchange, Domain domain, String[] path, String method, JSONObject body) throws Exception {
		if (path.length == 2 && method.equals("GET")) {
			send(exchange, 200, "domain", domainJson(domain));
		} else if (path.length == 3 && path[2].equals("applications") && method.equals("GET")) {
			JSONArray list = new JSONArray();
			for (Application application : domain.applications.values()) {
				list.put(applicationJson(domain, application));
			}
			send(exchange, 200, "applications", list);
		} else if (path.length == 3 && path[2].equals("applications") && method.equals("POST")) {
			send(exchange, 201, "application", applicationJson(domain, createApplication(domain, body)));
		} else if (path.length >= 4 && path[2].equals("application")) {
			Application application = domain.applications.get(path[3]);
			if (application == null) {
				throw new HttpError(404, "Application '" + path[3] + "' not found", null);
			}
			if (path.length == 4 && method.equals("GET")) {
				send(exchange, 200, "application", applicationJson(domain, application));
			} else if (path.length == 4 && method.equals("DELETE")) {
				domain.applications.remove(application.name);
				deleteTree(getRepository(domain.id, application.name));
				send(exchange, 200, null, null);
			} else if (path.length == 5 && path[4].equals("cartridges") && method.equals("GET")) {
				JSONArray list = new JSONArray().put(cartridge(application.framework, application.framework, "standalone"));
				for (JSONObject cartridge : application.embedded.values()) {
					list.put(cartridge);
				}
				send(exchange, 200, "cartridges", list);
			} else if (path.length == 5 && path[4].equals("cartridges") && method.equals("POST")) {
				JSONObject cartridge = body.optJSONObject("cartridge");
				send(exchange, 201, "cartridge", embed(application, cartridge != null ? cartridge.optString("name") : body.optString("cartridge",
						body.optString("name"))));
			} else if (path.length == 5 && path[4].equals("environment-variables") && method.equals("GET")) {
				JSONArray list = new JSONArray();
				for (Map.Entry<String, String> variable : application.environment.entrySet()) {
					list.put(variableJson(domain, application, variable.getKey(), variable.getValue()));
				}
				send(exchange, 200, "environment_variables", list);
			} else if (path.length == 5 && path[4].equals("environment-variables") && method.equals("POST")) {
				String name = body.optString("name", "");
				if (!name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
					throw new HttpError(422, "Invalid environment variable name '" + name + "'", "name");
				}
				application.environment.put(name, body.optString("value"));
				send(exchange, 201, "environment_variable", variableJson(domain, application, name, body.optString("value")));
			} else if (path.length == 6 && path[4].equals("environment-variables") && application.environment.containsKey(path[5])) {
				if (method.equals("DELETE")) {
					application.environment.remove(path[5]);
					send(exchange, 200, null, null);
				} else {
					if (method.equals("PUT")) {
						application.environment.put(path[5], body.optString("value"));
					}
					send(exchange, 200, "environment_variable", variableJson(domain, application, path[5], application.environment.get(path[5])));
				}
			} else {
				throw new HttpError(404, "No such application resource", null);
			}
		} else {
			throw new HttpError(404, "No such domain resource", null);
		}
	}

	private Application createApplication(Domain domain, JSONObject body) throws Exception {
		String name = body.optString("name", "");
		if (!name.matches("[a-z0-9]{1,32}")) {
			throw new HttpError(422, "Application name '" + name + "' must be 1 to 32 lowercase letters or digits", "name");
		}
		if (domain.applications.containsKey(name)) {
			throw new HttpError(422, "The supplied application name '" + name + "' already exists", "name");
		}
		String framework = null;
		JSONArray requested = body.optJSONArray("cartridges");
		for (int i = 0; requested != null && i < requested.length(); i++) {
			String cartridge = requested.getJSONObject(i).optString("name");
			if (isCartridge(STANDALONE, cartridge)) {
				framework = cartridge;
			}
		}
		if (framework == null) {
			throw new HttpError(422, "A web cartridge is required", "cartridges");
		}
		Application application = new Application(name, framework);
		for (int i = 0; i < requested.length(); i++) {
			String cartridge = requested.getJSONObject(i).optString("name");
			if (!cartridge.equals(framework)) {
				embed(application, cartridge);
			}
		}
		createRepository(getRepository(domain.id, name), name);
		domain.applications.put(name, application);
		return application;
	}

	/** The bare repository of a new application, holding the first commit of its template. */
	private static void createRepository(File repository, String name) throws Exception {
		File template = Files.createTempDirectory("openshift-template").toFile();
		try {
			File root = new File(template, "webapps/ROOT");
			root.mkdirs();
			Files.write(new File(root, "index.html").toPath(), ("<html><body><h1>" + name + "</h1></body></html>\n").getBytes(StandardCharsets.UTF_8));
			Files.write(new File(template, "README").toPath(), "Put the web application into webapps/ROOT and push.\n".getBytes(StandardCharsets.UTF_8));
			try (Git git = Git.init().setDirectory(template).call()) {
				git.add().addFilepattern(".").call();
				git.commit().setMessage("Creating template").setAuthor("OpenShift", "openshift@localhost")
						.setCommitter("OpenShift", "openshift@localhost").call();
			}
			repository.getParentFile().mkdirs();
			Git.cloneRepository().setBare(true).setURI(template.toURI().toString()).setDirectory(repository).call().close();
		} finally {
			deleteTree(template);
		}
	}

	private JSONObject embed(Application application, String cartridge) throws HttpError {
		if (!isCartridge(EMBEDDED, cartridge)) {
			throw new HttpError(422, "Unknown embedded cartridge '" + cartridge + "'", "name");
		}
		if (application.embedded.containsKey(cartridge)) {
			throw new HttpError(422, cartridge + " is already embedded in " + application.name, "name");
		}
		JSONArray properties = new JSONArray().put(property("username", "admin" + token(6))).put(property("password", token(12)))
				.put(property("database_name", application.name));
		JSONObject json = cartridge(cartridge, cartridge, "embedded").put("properties", properties);
		application.embedded.put(cartridge, json);
		return json;
	}

	private String token(int length) {
		StringBuilder token = new StringBuilder();
		for (int i = 0; i < length; i++) {
			token.append("abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(56)));
		}
		return token.toString();
	}

	private int consumedGears(String login) {
		int gears = 0;
		for (Domain domain : domains.values()) {
			if (domain.owner.equals(login)) {
				gears += domain.applications.size();
			}
		}
		return gears;
	}

	private JSONObject domainJson(Domain domain) {
		String href = "domain/" + domain.id;
		JSONObject links = link(new JSONObject(), "GET", "GET", href);
		link(links, "LIST_APPLICATIONS", "GET", href + "/applications");
		link(links, "ADD_APPLICATION", "POST", href + "/applications");
		// The suffix is always localhost, whereas the real broker gives the domain suffix of its
		// own cloud.
		return new JSONObject().put("id", domain.id).put("suffix", "localhost").put("links", links);
	}

	private JSONObject applicationJson(Domain domain, Application application) {
		String href = "domain/" + domain.id + "/application/" + application.name;
		JSONObject links = link(new JSONObject(), "GET", "GET", href);
		link(links, "DELETE", "DELETE", href);
		link(links, "LIST_CARTRIDGES", "GET", href + "/cartridges");
		link(links, "ADD_CARTRIDGE", "POST", href + "/cartridges");
		link(links, "LIST_ENVIRONMENT_VARIABLES", "GET", href + "/environment-variables");
		link(links, "SET_UNSET_ENVIRONMENT_VARIABLES", "POST", href + "/environment-variables");
		JSONArray cartridges = new JSONArray().put(cartridge(application.framework, application.framework, "standalone"));
		for (JSONObject cartridge : application.embedded.values()) {
			cartridges.put(cartridge);
		}
		return new JSONObject().put("name", application.name).put("uuid", application.uuid).put("framework", application.framework)
				.put("creation_time", application.created).put("scalable", false).put("gear_profile", "small").put("domain_id", domain.id)
				.put("app_url", getUrl() + "/apps/" + domain.id + "/" + application.name + "/")
				.put("ssh_url", "ssh://" + application.uuid + "@localhost").put("deployment_type", "git")
				.put("git_url", getRepository(domain.id, application.name).toURI().toString()).put("aliases", new JSONArray())
				.put("cartridges", cartridges).put("links", links);
	}

	private JSONObject variableJson(Domain domain, Application application, String name, String value) {
		String href = "domain/" + domain.id + "/application/" + application.name + "/environment-variables/" + name;
		JSONObject links = link(link(link(new JSONObject(), "GET", "GET", href), "UPDATE", "PUT", href), "DELETE", "DELETE", href);
		return new JSONObject().put("name", name).put("value", value).put("links", links);
	}

	private static JSONObject cartridge(String name, String displayName, String type) {
		return new JSONObject().put("name", name).put("display_name", displayName).put("description", displayName).put("type", type);
	}

	private static JSONObject property(String name, String value) {
		return new JSONObject().put("name", name).put("type", "cart_data").put("description", name).put("value", value);
	}

	private static boolean isCartridge(String[][] catalogue, String name) {
		for (String[] cartridge : catalogue) {
			if (cartridge[0].equals(name)) {
				return true;
			}
		}
		return false;
	}

	private JSONObject link(JSONObject links, String rel, String method, String href) {
		// required_params and optional_params are always empty here, while the real broker lists
		// the parameters each link takes, so a client reading them learns nothing about what a
		// call needs.
		links.put(rel, new JSONObject().put("rel", rel).put("method", method).put("href", getUrl() + REST + href)
				.put("required_params", new JSONArray()).put("optional_params", new JSONArray()));
		return links;
	}

	/**
	 * GET /apps/DOMAIN/APP/PATH: the file webapps/ROOT/PATH of the last commit pushed to the application; for a folder
	 * (PATH empty or ending with /), as the application's server answers, the first that exists of the welcome files of
	 * webapps/ROOT/WEB-INF/web.xml and index.html.
	 */
	private synchronized void serveApplication(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring("/apps/".length()).split("/", 3);
		Domain domain = domains.get(path[0]);
		byte[] content = null;
		if (path.length >= 2 && domain != null && domain.applications.containsKey(path[1])) {
			String file = "webapps/ROOT/" + (path.length < 3 ? "" : path[2]);
			try (Repository repository = Git.open(getRepository(path[0], path[1])).getRepository(); RevWalk walk = new RevWalk(repository)) {
				ObjectId head = repository.resolve("HEAD");
				RevCommit commit = head == null ? null : walk.parseCommit(head);
				if (commit != null && file.endsWith("/")) {
					byte[] webXml = read(repository, commit, "webapps/ROOT/WEB-INF/web.xml");
					Matcher welcome = Pattern.compile("<welcome-file>\\s*([^<]*?)\\s*</welcome-file>")
							.matcher(webXml == null ? "" : new String(webXml, StandardCharsets.UTF_8));
					while (content == null && welcome.find()) {
						content = read(repository, commit, file + welcome.group(1));
					}
					file += "index.html";
				}
				if (commit != null && content == null) {
					content = read(repository, commit, file);
				}
			}
		}
		exchange.sendResponseHeaders(content == null ? 404 : 200, content == null ? -1 : content.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (content != null) {
				out.write(content);
			}
		}
	}

	/** The content of a file of a commit; null when absent. */
	private static byte[] read(Repository repository, RevCommit commit, String file) throws IOException {
		TreeWalk tree = TreeWalk.forPath(repository, file, commit.getTree());
		return tree == null ? null : repository.open(tree.getObjectId(0)).getBytes();
	}

	private static JSONObject readJson(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			in.transferTo(out);
		}
		String text = new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
		return text.startsWith("{") ? new JSONObject(text) : new JSONObject();
	}

	/** Sends the broker's envelope: type, data, status, messages (an error's text when error is given). */
	private static void send(HttpExchange exchange, int code, Object typeOrError, Object data) throws IOException {
		JSONArray messages = new JSONArray();
		String type = null;
		if (typeOrError instanceof HttpError) {
			HttpError error = (HttpError) typeOrError;
			messages.put(new JSONObject().put("text", error.getMessage()).put("severity", "error").put("exit_code", error.code == 401 ? 0 : 1)
					.put("field", error.field == null ? JSONObject.NULL : error.field));
		} else {
			type = (String) typeOrError;
		}
		JSONObject envelope = new JSONObject().put("type", type == null ? JSONObject.NULL : type).put("data", data == null ? JSONObject.NULL : data)
				.put("status", code < 300 ? (code == 201 ? "created" : "ok") : "error").put("messages", messages).put("version", "1.2")
				.put("api_version", 1.2).put("supported_api_versions", new JSONArray().put(1.0).put(1.1).put(1.2));
		byte[] bytes = envelope.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String timestamp(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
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

	private static final class HttpError extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;
		final String field;

		HttpError(int code, String message, String field) {
			super(message);
			this.code = code;
			this.field = field;
		}
	}
}
