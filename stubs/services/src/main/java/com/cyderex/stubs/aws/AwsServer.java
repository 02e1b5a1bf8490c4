/*
 * Answers AWS Query API calls (a form-encoded POST carrying an Action parameter) for Elastic
 * Beanstalk and RDS with XML built from in-memory maps. It treats every other request as a
 * path-style S3 bucket or object operation and writes uploaded objects under dataDir/s3. Unlike
 * AWS, no request signature is checked and all state except the stored files is lost when the
 * process ends.
 */
package com.cyderex.stubs.aws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for Amazon Web Services, which are not rebuilt: a plain server on this machine that lets
 * the IDE's AWS SDK calls run (point the SDK at it with -Dcyderex.aws.endpoint). It answers the
 * Elastic Beanstalk calls the IDE makes (applications, versions, environments, solution stacks), RDS
 * DescribeDBInstances (the instances it was started with) and S3 (list and create buckets, put an
 * object, stored under dataDir/s3). Nothing is actually run: an environment just records its version.
 */
public class AwsServer {

	private final HttpServer server;
	private final File dataDir;
	private final JSONArray dbInstances;
	private final Map<String, List<String>> applications = new LinkedHashMap<String, List<String>>();
	private final Map<String, Map<String, String>> environments = new LinkedHashMap<String, Map<String, String>>();
	private final Map<String, String> buckets = new LinkedHashMap<String, String>();

	/** dbInstances: [{"identifier","dbName","engine","username","address","port"}]. */
	public AwsServer(int port, File dataDir, JSONArray dbInstances) throws IOException {
		this.dataDir = dataDir;
		this.dbInstances = dbInstances;
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The value of the IDE's cyderex.aws.endpoint setting. */
	public String getUrl() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] body = read(exchange);
			String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			if ("POST".equals(exchange.getRequestMethod()) && contentType.startsWith("application/x-www-form-urlencoded")) {
				Map<String, String> params = parse(new String(body, StandardCharsets.UTF_8));
				String action = params.get("Action");
				send(exchange, 200, "text/xml", "<" + action + "Response><" + action + "Result>" + query(action, params) + "</" + action
						+ "Result><ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></" + action + "Response>");
			} else {
				s3(exchange, body);
			}
		} catch (IllegalArgumentException e) {
			send(exchange, 400, "text/xml", "<ErrorResponse><Error><Type>Sender</Type><Code>InvalidParameterValue</Code><Message>" + escape(e.getMessage())
					+ "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
		}
	}

	private String query(String action, Map<String, String> p) {
		StringBuilder sb = new StringBuilder();
		switch (String.valueOf(action)) {
		case "CreateApplication":
			if (applications.containsKey(p.get("ApplicationName"))) {
				throw new IllegalArgumentException("Application " + p.get("ApplicationName") + " already exists.");
			}
			applications.put(p.get("ApplicationName"), new ArrayList<String>());
			return "<Application>" + application(p.get("ApplicationName")) + "</Application>";
		case "DescribeApplications":
			sb.append("<Applications>");
			for (String name : applications.keySet()) {
				sb.append("<member>").append(application(name)).append("</member>");
			}
			return sb.append("</Applications>").toString();
		case "CreateApplicationVersion":
			// Elastic Beanstalk refuses a version label that already exists for the application,
			// but this stub appends the label again.
			versions(p.get("ApplicationName")).add(p.get("VersionLabel"));
			return "<ApplicationVersion><ApplicationName>" + escape(p.get("ApplicationName")) + "</ApplicationName><VersionLabel>"
					+ escape(p.get("VersionLabel")) + "</VersionLabel><SourceBundle><S3Bucket>" + escape(p.get("SourceBundle.S3Bucket"))
					+ "</S3Bucket><S3Key>" + escape(p.get("SourceBundle.S3Key")) + "</S3Key></SourceBundle></ApplicationVersion>";
		case "DescribeEnvironments":
			sb.append("<Environments>");
			for (Map<String, String> environment : environments.values()) {
				boolean named = !p.containsKey("EnvironmentNames.member.1") || p.containsValue(environment.get("EnvironmentName"));
				if (named && (p.get("ApplicationName") == null || p.get("ApplicationName").equals(environment.get("ApplicationName")))) {
					sb.append("<member>").append(environment(environment)).append("</member>");
				}
			}
			return sb.append("</Environments>").toString();
		case "CreateEnvironment": {
			if (!versions(p.get("ApplicationName")).contains(p.get("VersionLabel"))) {
				throw new IllegalArgumentException("No application version " + p.get("VersionLabel"));
			}
			Map<String, String> environment = new LinkedHashMap<String, String>();
			environment.put("EnvironmentName", p.get("EnvironmentName"));
			environment.put("EnvironmentId", "e-" + UUID.randomUUID().toString().substring(0, 8));
			environment.put("ApplicationName", p.get("ApplicationName"));
			environment.put("VersionLabel", p.get("VersionLabel"));
			environment.put("SolutionStackName", p.get("SolutionStackName"));
			environment.put("EndpointURL", "localhost/" + p.get("EnvironmentName"));
			// Elastic Beanstalk starts a new environment in Launching and provisions resources for
			// it, whereas this stub records it as Ready and Green at once and runs nothing.
			environment.put("Status", "Ready");
			environment.put("Health", "Green");
			environments.put(p.get("EnvironmentName"), environment);
			return environment(environment);
		}
		case "UpdateEnvironment": {
			Map<String, String> environment = environments.get(p.get("EnvironmentName"));
			if (environment == null) {
				throw new IllegalArgumentException("No environment " + p.get("EnvironmentName"));
			}
			if (!versions(environment.get("ApplicationName")).contains(p.get("VersionLabel"))) {
				throw new IllegalArgumentException("No application version " + p.get("VersionLabel"));
			}
			environment.put("VersionLabel", p.get("VersionLabel"));
			return environment(environment);
		}
		case "ListAvailableSolutionStacks":
			// Elastic Beanstalk lists many platform stacks, but this stub always returns this one
			// fixed name, whatever the request holds.
			return "<SolutionStacks><member>64bit Amazon Linux running Tomcat 8.5 Java 8 (stand-in)</member></SolutionStacks>";
		case "DescribeDBInstances":
			sb.append("<DBInstances>");
			for (int i = 0; i < dbInstances.length(); i++) {
				JSONObject db = dbInstances.getJSONObject(i);
				// Each instance is reported as available with the values from the start-up JSON
				// (defaults mysql, localhost and 3306). RDS instead reports each instance's actual
				// status and endpoint.
				sb.append("<DBInstance><DBInstanceIdentifier>").append(escape(db.optString("identifier"))).append("</DBInstanceIdentifier><DBName>")
						.append(escape(db.optString("dbName"))).append("</DBName><Engine>").append(escape(db.optString("engine", "mysql")))
						.append("</Engine><MasterUsername>").append(escape(db.optString("username"))).append("</MasterUsername><Endpoint><Address>")
						.append(escape(db.optString("address", "localhost"))).append("</Address><Port>").append(db.optInt("port", 3306))
						.append("</Port></Endpoint><DBInstanceStatus>available</DBInstanceStatus></DBInstance>");
			}
			return sb.append("</DBInstances>").toString();
		default:
			throw new IllegalArgumentException("Unsupported action " + action);
		}
	}

	private List<String> versions(String application) {
		List<String> versions = applications.get(application);
		if (versions == null) {
			throw new IllegalArgumentException("No application " + application);
		}
		return versions;
	}

	private String application(String name) {
		// DateCreated is the time of this call rather than the application's creation time as in
		// Elastic Beanstalk, so it changes on every describe.
		StringBuilder sb = new StringBuilder("<ApplicationName>").append(escape(name)).append("</ApplicationName><DateCreated>")
				.append(Instant.now().truncatedTo(ChronoUnit.SECONDS)).append("</DateCreated><Versions>");
		for (String version : applications.get(name)) {
			sb.append("<member>").append(escape(version)).append("</member>");
		}
		return sb.append("</Versions>").toString();
	}

	private static String environment(Map<String, String> environment) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : environment.entrySet()) {
			sb.append('<').append(e.getKey()).append('>').append(escape(e.getValue())).append("</").append(e.getKey()).append('>');
		}
		return sb.toString();
	}

	private void s3(HttpExchange exchange, byte[] body) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String[] parts = path.length() > 1 ? path.substring(1).split("/", 2) : new String[0];
		if (parts.length == 2 && parts[1].isEmpty()) {
			parts = new String[] { parts[0] };
		}
		String method = exchange.getRequestMethod();
		if (parts.length == 0 && method.equals("GET")) {
			StringBuilder sb = new StringBuilder("<ListAllMyBucketsResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Owner><ID>stand-in</ID>"
					+ "<DisplayName>stand-in</DisplayName></Owner><Buckets>");
			for (Map.Entry<String, String> bucket : buckets.entrySet()) {
				sb.append("<Bucket><Name>").append(escape(bucket.getKey())).append("</Name><CreationDate>").append(bucket.getValue())
						.append("</CreationDate></Bucket>");
			}
			send(exchange, 200, "application/xml", sb.append("</Buckets></ListAllMyBucketsResult>").toString());
		} else if (parts.length == 1 && method.equals("PUT")) {
			buckets.put(parts[0], Instant.now().truncatedTo(ChronoUnit.MILLIS).toString());
			new File(dataDir, "s3/" + parts[0]).mkdirs();
			exchange.getResponseHeaders().set("Location", "/" + parts[0]);
			send(exchange, 200, "application/xml", "");
		} else if (parts.length == 1 && method.equals("HEAD")) {
			send(exchange, buckets.containsKey(parts[0]) ? 200 : 404, "application/xml", "");
		} else if (parts.length == 2 && method.equals("PUT")) {
			if (!buckets.containsKey(parts[0])) {
				send(exchange, 404, "application/xml", "<Error><Code>NoSuchBucket</Code><Message>No bucket " + escape(parts[0]) + "</Message></Error>");
				return;
			}
			File file = new File(dataDir, "s3/" + parts[0] + "/" + parts[1]);
			if (!file.getCanonicalPath().startsWith(new File(dataDir, "s3").getCanonicalPath() + File.separator)) {
				send(exchange, 400, "application/xml", "<Error><Code>InvalidObjectName</Code><Message>Invalid key</Message></Error>");
				return;
			}
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), body);
			exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
			send(exchange, 200, "application/xml", "");
		} else {
			// Getting, listing or deleting objects ends here with 405 in this stub, while S3
			// supports all of them.
			send(exchange, 405, "application/xml", "<Error><Code>MethodNotAllowed</Code><Message>" + method + " " + escape(path) + "</Message></Error>");
		}
	}

	private static String md5(byte[] bytes) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The body; S3 clients may send it in aws-chunked encoding, whose chunk headers are removed. */
	private static byte[] read(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(out);
		byte[] bytes = out.toByteArray();
		String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
		String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
		// The chunk signatures of an aws-chunked body are removed without being verified, whereas
		// S3 checks each chunk's signature.
		boolean chunked = (encoding != null && encoding.contains("aws-chunked")) || (sha != null && sha.startsWith("STREAMING-"));
		return chunked ? dechunk(bytes) : bytes;
	}

	private static byte[] dechunk(byte[] bytes) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i = 0;
		while (i < bytes.length) {
			int lineEnd = i;
			while (lineEnd + 1 < bytes.length && !(bytes[lineEnd] == '\r' && bytes[lineEnd + 1] == '\n')) {
				lineEnd++;
			}
			String header = new String(bytes, i, lineEnd - i, StandardCharsets.US_ASCII);
			int size = Integer.parseInt(header.split(";")[0].trim(), 16);
			if (size == 0) {
				break;
			}
			out.write(bytes, lineEnd + 2, size);
			i = lineEnd + 2 + size + 2;
		}
		return out.toByteArray();
	}

	private static Map<String, String> parse(String form) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.getResponseHeaders().set("x-amz-request-id", UUID.randomUUID().toString());
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(code, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
