package com.cyderex.project.build.tool;

import com.cyderex.project.build.BuildError;
import com.cyderex.project.build.BuildException;
import com.cyderex.project.build.BuildMonitor;
import com.cyderex.project.build.BuildPlatform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a mobile package: generates the application, then sends it (a zip with the build
 * configuration as <code>build-configuration.launch</code>) to the mobile build service, which
 * answers <code>{"url": …, "problems": [{"severity", "message"}]}</code>. The service address is
 * the system property <code>cyderex.build.url</code>, by default a service on this machine. The
 * licence credentials go along as headers.
 */
public class ProjectBuilder {

	public static final String URL_PROPERTY = "cyderex.build.url";
	public static final String DEFAULT_URL = "http://localhost:18482/build";

	private final BuildPlatform platform;
	private final List<BuildError> errors = new ArrayList<BuildError>();
	private String serial, username, password;
	private Proxy proxy = Proxy.NO_PROXY;
	private File outputDir;
	private File projectDir;
	private File buildConfigurationFile;
	private boolean failOnError = true;

	private ProjectBuilder(BuildPlatform platform) {
		this.platform = platform;
	}

	public static ProjectBuilder createNew(BuildPlatform platform) {
		return new ProjectBuilder(platform);
	}

	public ProjectBuilder credentials(String serial, String username, String password) {
		this.serial = serial;
		this.username = username;
		this.password = password;
		return this;
	}

	/** An HTTP proxy; a null host means none (the user and password are not used yet). */
	public ProjectBuilder proxy(String host, Integer port, String user, String proxyPassword) {
		this.proxy = host == null ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port != null ? port : 8080));
		return this;
	}

	public ProjectBuilder outputDir(File outputDir) {
		this.outputDir = outputDir;
		return this;
	}

	public ProjectBuilder project(File projectDir, File buildConfigurationFile) {
		this.projectDir = projectDir;
		this.buildConfigurationFile = buildConfigurationFile;
		return this;
	}

	public ProjectBuilder failOnError(boolean failOnError) {
		this.failOnError = failOnError;
		return this;
	}

	public List<BuildError> getErrors() {
		return Collections.unmodifiableList(errors);
	}

	public BuildResult build(BuildMonitor monitor) throws BuildException {
		errors.clear();
		BuildResult result = new BuildResult();
		ProjectGenerator generator = ProjectGenerator.createNew(platform).failOnError(failOnError).project(projectDir).outputDir(outputDir);
		// beginWork ends with the last taskDone; each subTask ends with one taskDone (the
		// generator's own taskDone ends the "Generating" subtask)
		monitor.beginWork("Building " + projectDir.getName(), 2);
		try {
			monitor.subTask("Generating", 1);
			try {
				generator.generate(monitor);
			} finally {
				errors.addAll(generator.getErrors());
			}
			if (monitor.isCanceled()) {
				return result;
			}
			monitor.subTask("Sending to the build service", 1);
			try {
				JSONObject answer = new JSONObject(send(zip()));
				if (answer.optString("url", "").length() > 0) {
					result.setCloudUrl(new URL(answer.getString("url")));
				}
				JSONArray problems = answer.optJSONArray("problems");
				for (int i = 0; problems != null && i < problems.length(); i++) {
					JSONObject problem = problems.getJSONObject(i);
					result.addProblem(new BuildProblem(BuildProblem.Severity.valueOf(problem.optString("severity", "ERROR").toUpperCase()),
							problem.optString("message")));
				}
			} catch (IOException e) {
				errors.add(new BuildError("Mobile build service unavailable", e));
				result.addProblem(new BuildProblem(BuildProblem.Severity.ERROR, "Mobile build service unavailable: " + e.getMessage()));
				if (failOnError) {
					throw new BuildException("Mobile build service unavailable", e);
				}
			} finally {
				monitor.taskDone();
			}
			return result;
		} finally {
			monitor.taskDone();
		}
	}

	private byte[] zip() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			addTree(zip, outputDir, "");
			if (buildConfigurationFile != null && buildConfigurationFile.isFile()) {
				zip.putNextEntry(new ZipEntry("build-configuration.launch"));
				Files.copy(buildConfigurationFile.toPath(), zip);
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static void addTree(ZipOutputStream zip, File dir, String prefix) throws IOException {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				addTree(zip, child, prefix + child.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + child.getName()));
				Files.copy(child.toPath(), zip);
				zip.closeEntry();
			}
		}
	}

	private String send(byte[] body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty(URL_PROPERTY, DEFAULT_URL)).openConnection(proxy);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(600000);
		connection.setRequestProperty("Content-Type", "application/zip");
		connection.setRequestProperty("X-Project", projectDir.getName());
		connection.setRequestProperty("X-Serial", String.valueOf(serial));
		connection.setRequestProperty("X-User", String.valueOf(username));
		connection.setRequestProperty("X-Password", String.valueOf(password));
		try {
			connection.setRequestProperty("X-Edition", platform.getEdition());
		} catch (BuildException e) {
			throw new IOException(e);
		}
		connection.setFixedLengthStreamingMode(body.length);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body);
		}
		int code = connection.getResponseCode();
		InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(answer);
			in.close();
		}
		if (code >= 400) {
			throw new IOException("Build service answered " + code + ": " + answer.toString(StandardCharsets.UTF_8));
		}
		return answer.toString(StandardCharsets.UTF_8);
	}
}
