/*
 * Serves the store's SOAP operations from in-memory maps of users, sessions, items and tool
 * versions. handle splits an optional multipart body into the envelope and parts keyed by content
 * id. It takes the first Body child as the operation and that child's elements as parameters, then
 * dispatches to read for Commons.do or edit for Edit.do, under the instance lock after load()
 * takes any newer data file. save() rewrites that file after each successful edit and login.
 * Sessions map random UUID signatures to user names, checked through authRequester and
 * authSignature, and one counter numbers items, versions and tool versions alike. Faults go out as
 * SOAP faults with status 200, except for login and authenticate, which keep their status and send
 * 401 as plain text. Binaries return as attachments after a root XML part.
 */
package com.cyderex.stubs.store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the maker's add-ons store server, which can't be had here. It answers the IDE's
 * store client on this machine with the same protocol: SOAP 1.1 over HTTP POST to
 * {@code {base}/Public/Commons.do} (reads, login) and {@code {base}/Public/Edit.do} (changes),
 * plain {@code text/xml} or {@code multipart/related} with the uploaded files as parts (content
 * ids 1 to 5), answers with the binaries as attachments. It keeps, in memory, the users it is
 * given, their sessions, and the catalogue the publishers build: items, versions, their files,
 * reviews, votes, tool versions and roles. The protocol has no purchase: nothing is sold. The IDE
 * creates an item internal and a version of no release type; a manager's approval publishes them:
 * an approved item is public, an approved version a stable release (when it names no other).
 * <p>
 * {@code java -jar com.cyderex.stubs.store-server.jar [PORT [PORT_FILE]] [--data FILE] [--user NAME:PASSWORD:ROLE]...}:
 * port 0 takes a free one, written to PORT_FILE; ROLE is publicUser, publisher or manager; a user
 * the store already knows keeps its password and role. With FILE the users, sessions and catalogue
 * outlast the run: read from FILE at the start and again when another run changed it, written to it
 * after each change. The IDE is pointed at it with {@code -Dwr.storeAddress=http://localhost:PORT/store}.
 */
public final class StoreServer {

	static final String BASE_PATH = "/store";

	private final HttpServer server;
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, String> sessions = new LinkedHashMap<String, String>();
	private final Map<Integer, Item> items = new TreeMap<Integer, Item>();
	private final Map<Integer, String> toolVersions = new TreeMap<Integer, String>();
	private int nextId = 1;
	private Path data;
	private FileTime dataTime;

	static final class User implements Serializable {
		private static final long serialVersionUID = 1L;
		final String name;
		final String password;
		String role;

		User(String name, String password, String role) {
			this.name = name;
			this.password = password;
			this.role = role;
		}
	}

	static final class Item implements Serializable {
		private static final long serialVersionUID = 1L;
		final int id;
		final String owner;
		final Map<String, String> values = new LinkedHashMap<String, String>();
		final Map<Integer, Version> versions = new TreeMap<Integer, Version>();
		final Map<String, String> reviews = new LinkedHashMap<String, String>();
		final Map<String, Long> reviewTimes = new LinkedHashMap<String, Long>();
		final List<String> voters = new ArrayList<String>();
		byte[] icon;
		byte[] screenshots;
		byte[] thumbnail;
		int downloads;

		Item(int id, String owner) {
			this.id = id;
			this.owner = owner;
		}
	}

	static final class Version implements Serializable {
		private static final long serialVersionUID = 1L;
		final int id;
		final Map<String, String> values = new LinkedHashMap<String, String>();
		final byte[][] files = new byte[4][];
		long updated = System.currentTimeMillis();

		Version(int id) {
			this.id = id;
		}
	}

	/** A SOAP fault to answer with. */
	static final class Fault extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;

		Fault(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private StoreServer(HttpServer server) {
		this.server = server;
	}

	/** Listens on the port of this machine (0: a free one). */
	public static StoreServer start(int port) throws IOException {
		return start(port, null);
	}

	/** Listens on the port of this machine (0: a free one), keeping its state in the data file (null: in memory). */
	public static StoreServer start(int port, Path data) throws IOException {
		HttpServer httpServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		final StoreServer storeServer = new StoreServer(httpServer);
		storeServer.data = data;
		storeServer.load();
		httpServer.createContext(BASE_PATH + "/Public/", exchange -> storeServer.handle(exchange));
		httpServer.start();
		return storeServer;
	}

	/** The value of the IDE's {@code wr.storeAddress} setting. */
	public String getBaseAddress() {
		return "http://localhost:" + server.getAddress().getPort() + BASE_PATH;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Registers a user who can log in (role publicUser, publisher, manager or suspended), unless already known. */
	public synchronized void addUser(String name, String password, String role) throws IOException {
		load();
		users.putIfAbsent(name, new User(name, password, role));
		save();
	}

	/** Takes the state the data file holds when another run wrote it since this one read or wrote it. */
	@SuppressWarnings("unchecked")
	private void load() throws IOException {
		if (data == null || !Files.exists(data) || Files.getLastModifiedTime(data).equals(dataTime)) {
			return;
		}
		dataTime = Files.getLastModifiedTime(data);
		try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(data))) {
			Object[] state = (Object[]) in.readObject();
			users.clear();
			users.putAll((Map<String, User>) state[0]);
			sessions.clear();
			sessions.putAll((Map<String, String>) state[1]);
			items.clear();
			items.putAll((Map<Integer, Item>) state[2]);
			toolVersions.clear();
			toolVersions.putAll((Map<Integer, String>) state[3]);
			nextId = (Integer) state[4];
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	private void save() throws IOException {
		if (data == null) {
			return;
		}
		Path written = Files.createTempFile(data.toAbsolutePath().getParent(), data.getFileName().toString(), ".new");
		try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(written))) {
			out.writeObject(new Object[] { users, sessions, items, toolVersions, nextId });
		}
		Files.move(written, data, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		dataTime = Files.getLastModifiedTime(data);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
				return;
			}
			byte[] body = readAll(exchange.getRequestBody());
			Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
			byte[] envelope = body;
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			String boundary = boundaryOf(contentType);
			if (boundary != null) {
				List<Object[]> split = splitParts(body, boundary);
				envelope = split.isEmpty() ? new byte[0] : (byte[]) split.get(0)[1];
				for (Object[] part : split.subList(Math.min(1, split.size()), split.size())) {
					parts.put((String) part[0], (byte[]) part[1]);
				}
			}
			String op = null;
			try {
				Element method = firstBodyChild(envelope);
				if (method == null) {
					throw new Fault(500, "No operation in the request");
				}
				op = method.getLocalName() != null ? method.getLocalName() : method.getNodeName();
				Map<String, String> params = new LinkedHashMap<String, String>();
				for (Node n = method.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element) {
						params.put(n.getLocalName() != null ? n.getLocalName() : n.getNodeName(), n.getTextContent());
					}
				}
				boolean edit = exchange.getRequestURI().getPath().endsWith("/Edit.do");
				List<byte[]> attachments = new ArrayList<byte[]>();
				List<String> attachmentIds = new ArrayList<String>();
				String payload;
				synchronized (this) {
					load();
					payload = edit ? edit(op, params, parts) : read(op, params, attachmentIds, attachments);
					if (edit || "login".equals(op)) {
						save();
					}
				}
				byte[] xml = envelope("<" + op + "Response>" + payload + "</" + op + "Response>");
				if (attachments.isEmpty()) {
					send(exchange, 200, "text/xml; charset=UTF-8", xml);
				} else {
					sendMultipart(exchange, xml, attachmentIds, attachments);
				}
			} catch (Fault fault) {
				boolean login = "login".equals(op) || "authenticate".equals(op);
				int status = login ? fault.status : 200;
				if (status == 401) {
					send(exchange, 401, "text/plain", fault.getMessage().getBytes(StandardCharsets.UTF_8));
				} else {
					send(exchange, status, "text/xml; charset=UTF-8", envelope("<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>"
							+ esc(fault.getMessage()) + "</faultstring><detail>" + esc(op) + "</detail></soapenv:Fault>"));
				}
			} catch (Exception e) {
				send(exchange, 500, "text/xml; charset=UTF-8", envelope("<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>"
						+ esc(String.valueOf(e.getMessage())) + "</faultstring></soapenv:Fault>"));
			}
		} finally {
			exchange.close();
		}
	}

	// ---- authentication and roles

	/** The user the request's auth fields name, when its signature is a live session; else null. */
	private User requester(Map<String, String> params) {
		String name = params.get("authRequester");
		String signature = params.get("authSignature");
		if (name == null || signature == null || !name.equals(sessions.get(signature))) {
			return null;
		}
		return users.get(name);
	}

	private User requireUser(Map<String, String> params) throws Fault {
		User user = requester(params);
		if (user == null) {
			throw new Fault(401, "User not authorized or invalid credentials");
		}
		if ("suspended".equals(user.role)) {
			throw new Fault(500, "User " + user.name + " is suspended");
		}
		return user;
	}

	private User requireRole(Map<String, String> params, String... roles) throws Fault {
		User user = requireUser(params);
		if (!Arrays.asList(roles).contains(user.role)) {
			throw new Fault(500, "User " + user.name + " has role " + user.role + ", not " + Arrays.toString(roles));
		}
		return user;
	}

	private static boolean isManager(User user) {
		return user != null && "manager".equals(user.role);
	}

	private Item ownItem(User user, String id) throws Fault {
		Item item = items.get(parseId(id));
		if (item == null) {
			throw new Fault(500, "No item " + id);
		}
		if (!isManager(user) && !item.owner.equals(user.name)) {
			throw new Fault(500, "Item " + id + " belongs to another publisher");
		}
		return item;
	}

	private Object[] ownVersion(User user, String id) throws Fault {
		int versionId = parseId(id);
		for (Item item : items.values()) {
			Version version = item.versions.get(versionId);
			if (version != null) {
				if (!isManager(user) && !item.owner.equals(user.name)) {
					throw new Fault(500, "Version " + id + " belongs to another publisher");
				}
				return new Object[] { item, version };
			}
		}
		throw new Fault(500, "No version " + id);
	}

	private static int parseId(String id) throws Fault {
		try {
			return Integer.parseInt(id == null ? "" : id.trim());
		} catch (NumberFormatException e) {
			throw new Fault(500, "Invalid id: " + id);
		}
	}

	private String authorization(User user, String signature) {
		return "<userId>" + esc(user.name) + "</userId><signature>" + esc(signature) + "</signature><displayName>"
				+ esc(user.name) + "</displayName><role>" + esc(user.role) + "</role>";
	}

	// ---- reads (Commons.do)

	private String read(String op, Map<String, String> params, List<String> attachmentIds, List<byte[]> attachments)
			throws Fault {
		User user = requester(params);
		switch (op) {
		case "login": {
			User u = users.get(params.get("username"));
			if (u == null || !u.password.equals(params.get("password"))) {
				throw new Fault(401, "User not authorized or invalid credentials");
			}
			String signature = UUID.randomUUID().toString();
			sessions.put(signature, u.name);
			return authorization(u, signature);
		}
		case "authenticate":
			return authorization(requireUser(params), params.get("authSignature"));
		case "getItems": {
			StringBuilder out = new StringBuilder("<Store name=\"Store\">");
			for (Item item : items.values()) {
				if (params.containsKey("itemId") && !String.valueOf(item.id).equals(params.get("itemId").trim())) {
					continue;
				}
				if (!isVisible(item, user)) {
					continue;
				}
				out.append(itemXml(item, user));
				if (item.icon != null) {
					attachmentIds.add(String.valueOf(item.id));
					attachments.add(item.icon);
				}
				if (item.thumbnail != null) {
					attachmentIds.add("thumbnail" + item.id);
					attachments.add(item.thumbnail);
				}
			}
			return out.append("</Store>").toString();
		}
		case "getMaxOrdinal": {
			requireUser(params);
			Item item = items.get(parseId(params.get("itemId")));
			int max = 0;
			if (item != null) {
				for (Version v : item.versions.values()) {
					max = Math.max(max, Integer.parseInt(v.values.getOrDefault("ordinal", "0")));
				}
			}
			return "<value>" + max + "</value>";
		}
		case "getProfile": {
			requireUser(params);
			User u = users.get(params.get("username"));
			if (u == null) {
				throw new Fault(500, "User has no profile");
			}
			return "<Profile userId=\"" + esc(u.name) + "\" firstName=\"" + esc(u.name) + "\" lastName=\"\"/>";
		}
		case "getToolVersions": {
			StringBuilder out = new StringBuilder("<ToolVersions>");
			for (Map.Entry<Integer, String> e : toolVersions.entrySet()) {
				out.append("<ToolVersion id=\"").append(e.getKey()).append("\" name=\"").append(esc(e.getValue())).append("\"/>");
			}
			return out.append("</ToolVersions>").toString();
		}
		case "getItemReviews": {
			Item item = items.get(parseId(params.get("itemId")));
			StringBuilder out = new StringBuilder("<Reviews>");
			if (item != null) {
				int n = 0;
				for (Map.Entry<String, String> e : item.reviews.entrySet()) {
					n++;
					if (user != null && !user.name.equals(e.getKey())) {
						continue;
					}
					out.append("<Review id=\"").append(item.id * 1000 + n).append("\" userId=\"").append(esc(e.getKey()))
							.append("\" fullname=\"").append(esc(e.getKey())).append("\" timestamp=\"")
							.append(new Timestamp(item.reviewTimes.get(e.getKey()))).append("\" text=\"").append(esc(e.getValue()))
							.append("\"><Text>").append(esc(e.getValue())).append("</Text></Review>");
				}
			}
			return out.append("</Reviews>").toString();
		}
		case "getAuthorizations": {
			requireRole(params, "manager");
			StringBuilder out = new StringBuilder("<Authorizations>");
			for (User u : users.values()) {
				if (!"publicUser".equals(u.role)) {
					out.append("<Authorization userId=\"").append(esc(u.name)).append("\" role=\"").append(esc(u.role))
							.append("\" displayName=\"").append(esc(u.name)).append("\" username=\"").append(esc(u.name)).append("\"/>");
				}
			}
			return out.append("</Authorizations>").toString();
		}
		case "getBinary":
		case "getTemplatesBinary":
		case "getSampleProjectBinary":
		case "getStyleProjectBinary": {
			requireUser(params);
			int slot = Arrays.asList("getBinary", "getTemplatesBinary", "getSampleProjectBinary", "getStyleProjectBinary").indexOf(op);
			Version version = findVersion(parseId(params.get("versionId")));
			if (version == null || version.files[slot] == null) {
				throw new Fault(500, "No such file for version " + params.get("versionId"));
			}
			attachmentIds.add(String.valueOf(slot + 1));
			attachments.add(version.files[slot]);
			return "";
		}
		case "getScreenshotsBinary":
		case "getTempScreenshotsBinary": {
			Item item = items.get(parseId(params.get("itemId")));
			if (item == null || item.screenshots == null) {
				throw new Fault(500, "No screenshots for item " + params.get("itemId"));
			}
			attachmentIds.add("2");
			attachments.add(item.screenshots);
			return "";
		}
		default:
			throw new Fault(500, "Unknown operation " + op);
		}
	}

	private Version findVersion(int id) {
		for (Item item : items.values()) {
			if (item.versions.containsKey(id)) {
				return item.versions.get(id);
			}
		}
		return null;
	}

	/** Others see an item once approved, enabled and public; its owner and the managers always. */
	private static boolean isVisible(Item item, User user) {
		if (user != null && (isManager(user) || item.owner.equals(user.name))) {
			return true;
		}
		return "approved".equals(item.values.get("editStatus")) && "enabled".equals(item.values.get("status"))
				&& "public".equals(item.values.get("visibility"));
	}

	private String itemXml(Item item, User user) {
		boolean own = user != null && (isManager(user) || item.owner.equals(user.name));
		StringBuilder out = new StringBuilder("<Item id=\"").append(item.id).append('"');
		for (Map.Entry<String, String> e : item.values.entrySet()) {
			if (!"description".equals(e.getKey())) {
				out.append(' ').append(e.getKey()).append("=\"").append(esc(e.getValue())).append('"');
			}
		}
		out.append(" authorDisplayName=\"").append(esc(item.owner)).append('"');
		out.append(" voteUpCount=\"").append(item.voters.size()).append('"');
		out.append(" voteUp=\"").append(user != null && item.voters.contains(user.name)).append('"');
		out.append(" reviewCount=\"").append(item.reviews.size()).append('"');
		out.append(" requesterReview=\"").append(user != null && item.reviews.containsKey(user.name)).append('"');
		out.append(" downloadCount=\"").append(item.downloads).append('"');
		out.append(" screenshots=\"").append(item.screenshots != null).append('"');
		out.append(" thumbnail=\"").append(item.thumbnail != null).append("\">");
		out.append("<Description>").append(esc(item.values.getOrDefault("description", ""))).append("</Description>");
		for (Version v : item.versions.values()) {
			if (!own && !"approved".equals(v.values.get("editStatus"))) {
				continue;
			}
			out.append("<Version id=\"").append(v.id).append('"');
			for (Map.Entry<String, String> e : v.values.entrySet()) {
				if (!"releaseNotes".equals(e.getKey())) {
					out.append(' ').append(e.getKey()).append("=\"").append(esc(e.getValue())).append('"');
				}
			}
			out.append(" updateTimestamp=\"").append(new Timestamp(v.updated)).append('"');
			String[] flags = { "binary", "templates", "sampleProject", "styleProject" };
			for (int i = 0; i < flags.length; i++) {
				out.append(' ').append(flags[i]).append("=\"").append(v.files[i] != null).append('"');
			}
			out.append("><ReleaseNotes>").append(esc(v.values.getOrDefault("releaseNotes", ""))).append("</ReleaseNotes></Version>");
		}
		return out.append("</Item>").toString();
	}

	// ---- changes (Edit.do)

	private static final List<String> ITEM_FIELDS = Arrays.asList("name", "author", "resourceType", "status", "visibility",
			"tags", "description");
	private static final List<String> VERSION_FIELDS = Arrays.asList("name", "minVersion", "maxVersion", "status",
			"releaseType", "releaseNotes", "ordinal");

	private String edit(String op, Map<String, String> params, Map<String, byte[]> parts) throws Fault {
		switch (op) {
		case "createItem": {
			User user = requireRole(params, "publisher", "manager");
			Item item = new Item(nextId++, user.name);
			copy(params, item.values, ITEM_FIELDS);
			item.values.put("editStatus", isManager(user) ? "approved" : "pending");
			item.icon = parts.get("1");
			item.screenshots = parts.get("2");
			item.thumbnail = parts.get("5");
			items.put(item.id, item);
			return "<id>" + item.id + "</id>";
		}
		case "modifyItem": {
			User user = requireRole(params, "publisher", "manager");
			Item item = ownItem(user, params.get("id"));
			copy(params, item.values, ITEM_FIELDS);
			if (!isManager(user)) {
				item.values.put("editStatus", "pending");
			}
			item.icon = "true".equals(params.get("clearIcon")) ? null : or(parts.get("1"), item.icon);
			item.screenshots = "true".equals(params.get("clearScreenshots")) ? null : or(parts.get("2"), item.screenshots);
			item.thumbnail = "true".equals(params.get("clearThumbnail")) ? null : or(parts.get("5"), item.thumbnail);
			return "";
		}
		case "createVersion": {
			User user = requireRole(params, "publisher", "manager");
			Item item = ownItem(user, params.get("itemId"));
			Version version = new Version(nextId++);
			copy(params, version.values, VERSION_FIELDS);
			version.values.putIfAbsent("status", "enabled");
			version.values.put("editStatus", "editable");
			for (int slot = 0; slot < 4; slot++) {
				version.files[slot] = parts.get(String.valueOf(slot + 1));
			}
			item.versions.put(version.id, version);
			return "<id>" + version.id + "</id>";
		}
		case "modifyVersion": {
			User user = requireRole(params, "publisher", "manager");
			Version version = (Version) ownVersion(user, params.get("id"))[1];
			copy(params, version.values, VERSION_FIELDS);
			String[] clears = { "clearBinary", "clearTemplates", "clearSampleProject", "clearStyleProject" };
			for (int slot = 0; slot < 4; slot++) {
				version.files[slot] = "true".equals(params.get(clears[slot])) ? null : or(parts.get(String.valueOf(slot + 1)), version.files[slot]);
			}
			version.updated = System.currentTimeMillis();
			return "";
		}
		case "deleteItem": {
			User user = requireRole(params, "publisher", "manager");
			items.remove(ownItem(user, params.get("id")).id);
			return "";
		}
		case "deleteVersion": {
			User user = requireRole(params, "publisher", "manager");
			Object[] found = ownVersion(user, params.get("id"));
			((Item) found[0]).versions.remove(((Version) found[1]).id);
			return "";
		}
		case "submitForApprovalVersion":
		case "reopenForEditVersion": {
			User user = requireRole(params, "publisher", "manager");
			Version version = (Version) ownVersion(user, params.get("id"))[1];
			version.values.put("editStatus", op.startsWith("submit") ? "submitted" : "editable");
			return "";
		}
		case "approveItem":
		case "rejectItem": {
			User user = requireRole(params, "manager");
			Item item = ownItem(user, params.get("id"));
			item.values.put("editStatus", op.startsWith("approve") ? "approved" : "rejected");
			item.values.put("rejectionReason", op.startsWith("approve") ? "" : params.getOrDefault("rejectionReason", ""));
			if (op.startsWith("approve")) {
				item.values.put("visibility", "public");
			}
			return "";
		}
		case "approveVersion":
		case "rejectVersion": {
			User user = requireRole(params, "manager");
			Version version = (Version) ownVersion(user, params.get("id"))[1];
			version.values.put("editStatus", op.startsWith("approve") ? "approved" : "rejected");
			version.values.put("rejectionReason", op.startsWith("approve") ? "" : params.getOrDefault("rejectionReason", ""));
			if (op.startsWith("approve") && !Arrays.asList("stable", "nightly", "sourceRepository").contains(version.values.get("releaseType"))) {
				version.values.put("releaseType", "stable");
			}
			return "";
		}
		case "createToolVersion":
			requireRole(params, "manager");
			toolVersions.put(nextId++, params.getOrDefault("name", ""));
			return "";
		case "deleteToolVersion":
			requireRole(params, "manager");
			toolVersions.remove(parseId(params.get("id")));
			return "";
		case "createAuthorization": {
			requireRole(params, "manager");
			User target = users.get(params.get("user"));
			if (target == null) {
				throw new Fault(500, "No user " + params.get("user"));
			}
			target.role = params.getOrDefault("role", "publicUser");
			return "";
		}
		case "deleteAuthorization": {
			requireRole(params, "manager");
			User target = users.get(params.get("userId"));
			if (target != null) {
				target.role = "publicUser";
			}
			return "";
		}
		case "makePublisher": {
			User user = requireUser(params);
			if ("publicUser".equals(user.role)) {
				user.role = "publisher";
			}
			return "";
		}
		case "writeReview": {
			User user = requireUser(params);
			Item item = visibleItem(user, params.get("itemId"));
			item.reviews.put(user.name, params.getOrDefault("review", ""));
			item.reviewTimes.put(user.name, System.currentTimeMillis());
			return "";
		}
		case "toggleVote": {
			User user = requireUser(params);
			Item item = visibleItem(user, params.get("itemId"));
			if (!item.voters.remove(user.name)) {
				item.voters.add(user.name);
			}
			return "";
		}
		case "itemInstalled": {
			Item item = visibleItem(requester(params), params.get("id"));
			item.downloads++;
			return "";
		}
		default:
			throw new Fault(500, "Unknown operation " + op);
		}
	}

	private Item visibleItem(User user, String id) throws Fault {
		Item item = items.get(parseId(id));
		if (item == null || !isVisible(item, user)) {
			throw new Fault(500, "No item " + id);
		}
		return item;
	}

	private static void copy(Map<String, String> params, Map<String, String> values, List<String> fields) {
		for (String field : fields) {
			if (params.containsKey(field)) {
				values.put(field, params.get(field));
			}
		}
	}

	private static byte[] or(byte[] value, byte[] otherwise) {
		return value != null ? value : otherwise;
	}

	// ---- SOAP and MIME

	private static Element firstBodyChild(byte[] envelope) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(envelope));
		for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "Body".equals(n.getLocalName())) {
				for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
					if (c instanceof Element) {
						return (Element) c;
					}
				}
			}
		}
		return null;
	}

	private static byte[] envelope(String body) {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Header/><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
	}

	static String esc(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String boundaryOf(String contentType) {
		if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) {
			return null;
		}
		for (String p : contentType.split(";")) {
			p = p.trim();
			if (p.toLowerCase().startsWith("boundary=")) {
				String b = p.substring("boundary=".length());
				return b.startsWith("\"") && b.endsWith("\"") ? b.substring(1, b.length() - 1) : b;
			}
		}
		return null;
	}

	/** The parts of a MIME multipart body as {content id, content}. */
	static List<Object[]> splitParts(byte[] body, String boundary) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		List<Object[]> parts = new ArrayList<Object[]>();
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int after = start + delimiter.length;
			if (after + 1 < body.length && body[after] == '-' && body[after + 1] == '-') {
				break;
			}
			int headersStart = indexOf(body, new byte[] { '\n' }, after) + 1;
			int next = indexOf(body, delimiter, headersStart);
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			if (headersStart <= 0 || next < 0 || headersEnd < 0 || headersEnd > next) {
				break;
			}
			String contentId = null;
			for (String line : new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1).split("\r\n")) {
				if (line.toLowerCase().startsWith("content-id:")) {
					contentId = line.substring(line.indexOf(':') + 1).trim().replace("<", "").replace(">", "");
				}
			}
			int end = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
			parts.add(new Object[] { contentId, Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, end)) });
			start = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static void sendMultipart(HttpExchange exchange, byte[] xml, List<String> ids, List<byte[]> contents)
			throws IOException {
		String boundary = "MIMEBoundary_" + UUID.randomUUID().toString().replace("-", "");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(("--" + boundary + "\r\nContent-Type: text/xml; charset=UTF-8\r\nContent-ID: <root>\r\n\r\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		out.write(xml);
		for (int i = 0; i < ids.size(); i++) {
			out.write(("\r\n--" + boundary + "\r\nContent-Type: application/octet-stream\r\nContent-ID: <" + ids.get(i)
					+ ">\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(contents.get(i));
		}
		out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
		send(exchange, 200, "multipart/related; type=\"text/xml\"; start=\"<root>\"; boundary=\"" + boundary + "\"",
				out.toByteArray());
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** [PORT [PORT_FILE]] [--data FILE] [--user NAME:PASSWORD:ROLE]... */
	public static void main(String[] args) throws Exception {
		List<String> positional = new ArrayList<String>();
		List<String[]> userSpecs = new ArrayList<String[]>();
		Path data = null;
		for (int i = 0; i < args.length; i++) {
			if ("--user".equals(args[i]) && i + 1 < args.length) {
				userSpecs.add(args[++i].split(":", 3));
			} else if ("--data".equals(args[i]) && i + 1 < args.length) {
				data = Paths.get(args[++i]);
			} else {
				positional.add(args[i]);
			}
		}
		StoreServer storeServer = start(positional.isEmpty() ? 0 : Integer.parseInt(positional.get(0)), data);
		for (String[] spec : userSpecs) {
			storeServer.addUser(spec[0], spec.length > 1 ? spec[1] : "", spec.length > 2 ? spec[2] : "publicUser");
		}
		if (positional.size() > 1) {
			Files.write(Paths.get(positional.get(1)), String.valueOf(storeServer.getPort()).getBytes(StandardCharsets.UTF_8));
		}
		System.out.println("Store stand-in at " + storeServer.getBaseAddress());
	}
}
