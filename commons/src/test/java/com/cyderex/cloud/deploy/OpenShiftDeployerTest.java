/*
 * Starts an OpenShiftServer in a temporary folder and an OpenShiftService account that points at
 * its URL; the server is stopped after each test. One test creates a domain and an application
 * through the account's callables, checks the application list, deploys a folder with
 * OpenShiftDeployer and reads the page back from the application URL. The other expects deploying
 * to an application that does not exist to fail with an IOException that names it.
 */
package com.cyderex.cloud.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.cloud.model.OpenShiftApplication;
import com.cyderex.cloud.model.OpenShiftService;
import com.cyderex.stubs.openshift.OpenShiftServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The OpenShift deploy (008_ui CloudPropertiesProvider creating the domain and application, 007_core
 * OpenShiftLaunchConfigurationDelegate deploying) against the OpenShift broker stand-in.
 */
public class OpenShiftDeployerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private OpenShiftServer server;
	private OpenShiftService account;

	@Before
	public void startServer() throws Exception {
		server = new OpenShiftServer(0, tmp.newFolder("openshift"));
		server.start();
		account = new OpenShiftService("os1", "My OpenShift", "dev@example.com", "secret", server.getUrl());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void createsApplicationAndDeploysByGitPush() throws Exception {
		account.createDomainCallable("acme").call();
		// The created application is expected to use a cartridge whose name starts with
		// "jbossews".
		assertTrue(account.createOpenShiftApplicationCallable("shop", "acme").call().getCartridge().getName().startsWith("jbossews"));
		List<String> names = new ArrayList<String>();
		for (OpenShiftApplication application : account.getCloudApplicationListCallable().call()) {
			names.add(application.getName());
		}
		// Exactly one application is listed, named after the application and then the domain:
		// "shop" in "acme" gives "shop-acme".
		assertEquals("[shop-acme]", names.toString());

		File webapp = tmp.newFolder("webapp");
		Files.write(new File(webapp, "index.html").toPath(), "<h1>Shop</h1>".getBytes(StandardCharsets.UTF_8));
		List<String> log = new ArrayList<String>();
		// The deploy takes the combined name; success is judged by the info messages that the
		// Monitor collects in log.
		OpenShiftDeployer.deploy(account, "shop-acme", webapp, new Monitor(log));

		// The whole log serves as the failure message, so a failed deploy shows everything that
		// was reported.
		assertTrue(log.toString(), log.contains("Deployed shop-acme"));
		String appUrl = account.getApplication("shop-acme").getApplicationUrl();
		// The page name is appended directly, so the application URL must end with a slash for
		// this request to reach index.html.
		try (InputStream in = new URL(appUrl + "index.html").openStream()) {
			assertEquals("<h1>Shop</h1>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void refusesUnknownApplication() throws Exception {
		// The domain exists but holds no application, so only the application lookup can fail.
		account.createDomainCallable("acme").call();
		try {
			OpenShiftDeployer.deploy(account, "nothere-acme", tmp.newFolder("webapp"), new Monitor(new ArrayList<String>()));
			fail("deployed to a missing application");
		} catch (IOException expected) {
			assertTrue(expected.getMessage().contains("nothere-acme"));
		}
	}

	/**
	 * Records info messages, and error messages together with their exception, in the shared list;
	 * progress calls are ignored and isCancelled is always false, so the deploy is never stopped.
	 */
	private static final class Monitor implements OpenShiftDeployer.UploadMonitor {
		private final List<String> log;

		Monitor(List<String> log) {
			this.log = log;
		}

		public void start(int totalTasks) {
		}

		public void beginTask(String title, int totalWork) {
		}

		public void update(int completed) {
		}

		public void endTask() {
		}

		public boolean isCancelled() {
			return false;
		}

		public void setTaskName(String message) {
		}

		public void worked(int units) {
		}

		public void done() {
		}

		public void logInfo(String message) {
			log.add(message);
		}

		public void logVerbose(String message) {
		}

		public void logError(String message, Throwable exception) {
			log.add(message + ": " + exception);
		}
	}
}
