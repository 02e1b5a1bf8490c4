/*
 * Each test starts a CloudServer in a temporary folder, points the client factory at it through a
 * system property, then registers an account and a free application "shop" with a MySQL database
 * through raw HTTP POSTs. The tests then work only through CydeRexCloudClientFactory and
 * CydeRexCloudUtils. One checks that the new application is suspended, wakes it, uploads a web
 * folder through every controller of its application server and compares the deployed file. The
 * other expects a wrong secret key to fail with an IOException that mentions 401. The property is
 * cleared after each test so it does not carry over to other tests.
 */
package com.cyderex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.cloud.client.CloudStatus;
import com.cyderex.cloud.client.CydeRexCloudClient;
import com.cyderex.cloud.client.Domain;
import com.cyderex.stubs.cloud.CloudServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The CydeRex Cloud deploy (007_core CydeRexCloudLaunchConfigurationDelegate) against the cloud stand-in. */
public class CydeRexCloudClientTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private CloudServer server;
	private JSONObject account;

	@Before
	public void startServer() throws Exception {
		server = new CloudServer(0, tmp.newFolder("cloud"));
		server.start();
		// Set before any client is created, because both tests get their clients only from the
		// factory.
		System.setProperty(CydeRexCloudClientFactory.URL_PROPERTY, server.getUrl());
		// The account request carries no keys; its JSON answer supplies the apiKey and secretKey
		// used by every later call.
		account = new JSONObject(post(server.getUrl() + "/accounts", null, new JSONObject().put("name", "Acme")));
		// This request is signed with the new account's keys.
		post(server.getUrl() + "/domains/acme/applications", account, new JSONObject().put("name", "shop").put("free", true)
				.put("database", new JSONObject().put("databaseName", "shopdb").put("type", "MySQL")));
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty(CydeRexCloudClientFactory.URL_PROPERTY);
	}

	/**
	 * Sends the body as UTF-8 and adds the key headers only when an account is given.
	 */
	private static String post(String url, JSONObject account, JSONObject body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		if (account != null) {
			connection.setRequestProperty("X-Api-Key", account.getString("apiKey"));
			connection.setRequestProperty("X-Secret-Key", account.getString("secretKey"));
		}
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// The status is checked before the body is read, so a failed setup request fails here as
		// an assertion on its status code.
		assertEquals(200, connection.getResponseCode());
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void wakesAndDeploysAnApplication() throws Exception {
		CydeRexCloudClient client = CydeRexCloudClientFactory.getClient(account.getString("apiKey"), account.getString("secretKey"));
		Domain domain = CydeRexCloudUtils.getDomain(client);
		CloudApplication app = CydeRexCloudUtils.getApplication(client, domain, "shop");
		assertTrue(app.isFreeApplication());
		// A newly created free application is expected to be suspended until it is woken.
		assertEquals(CloudStatus.SUSPENDED, app.getStatus());
		assertEquals("shopdb", app.getDatabase().getDatabaseName());

		client.wakeupApplication(domain.getName(), "shop");
		// Fetched again so that the status checked below is the one reported after the wakeup.
		app = CydeRexCloudUtils.getApplication(client, domain, "shop");
		assertEquals(CloudStatus.RUNNING, app.getStatus());

		File output = tmp.newFolder("output");
		// A minimal web folder: only WEB-INF/web.xml with a known content.
		new File(output, "WEB-INF").mkdirs();
		Files.writeString(new File(output, "WEB-INF/web.xml").toPath(), "<web-app/>");
		for (Controller controller : app.getApplicationServer().getControllers()) {
			controller.upload(output, new RecordingMonitor());
		}
		// The uploaded file must appear unchanged in the server's deploy folder for domain acme
		// and application shop.
		assertEquals("<web-app/>", Files.readString(new File(server.getDeployDir("acme", "shop"), "WEB-INF/web.xml").toPath()));
	}

	@Test
	public void refusesAWrongSecretKey() throws Exception {
		CydeRexCloudClient client = CydeRexCloudClientFactory.getClient(account.getString("apiKey"), "wrong");
		try {
			CydeRexCloudUtils.getDomain(client);
			fail("a wrong secret key must be refused");
		} catch (IOException expected) {
			// The server's refusal shows up as an IOException whose message holds the status 401.
			assertTrue(expected.getMessage().contains("401"));
		}
	}

	/**
	 * Ignores all progress, but logError throws, so any error logged during an upload fails the
	 * test.
	 */
	private static final class RecordingMonitor implements UploadMonitor {
		public void beginTask(String title, int totalWork) {
		}

		public void setTaskName(String message) {
		}

		public void worked(int units) {
		}

		public void done() {
		}

		public void logInfo(String message) {
		}

		public void logVerbose(String message) {
		}

		public void logError(String message, Throwable e) {
			throw new AssertionError(message, e);
		}
	}
}
