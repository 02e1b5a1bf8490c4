package com.cyderex.ide.ui.samples.wizards;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.utils.DerbyUtils;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.Platform;
import org.junit.After;
import org.junit.Test;

/**
 * The tutorial and the samples fill their databases through a Derby network server, which
 * product/cyderex starts (product/DerbyServer.java, the product's Derby jars); replacing one stops the server of its
 * database (DerbyUtils.stopServer, Derby's NetworkServerControl as the product holds it), deletes its folder and
 * fills a new one through the same server. Here the server is started the same way on a free port.
 */
public class SampleDatabaseServerTest {

	private Process server;

	private File home;

	@After
	public void stop() throws Exception {
		server.destroyForcibly().waitFor();
		FileUtils.deleteDirectory(home);
	}

	@Test
	public void aReplacedDatabaseIsMadeAnewThroughItsServer() throws Exception {
		File install = new File(Platform.getInstallLocation().getURL().getFile());
		String classPath = "";
		for (File jar : new File(install, "plugins").listFiles((dir, name) -> name.matches("derby(net)?_.*\\.jar"))) {
			classPath += jar.getPath() + File.pathSeparator;
		}
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		home = Files.createTempDirectory("derby").toFile();
		// the checkout's product/ holds the installation these tests run in (product/target/cyderex)
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dderby.system.home=" + home, "-cp", classPath, new File(install, "../../DerbyServer.java").getPath(),
				String.valueOf(port)).inheritIO().start();
		for (int i = 0; i < 300 && !answers(port); i++) {
			Thread.sleep(100);
		}
		Map<String, String> props = new HashMap<String, String>();
		props.put("derby.system.home", home.getPath());
		props.put("url", "jdbc:derby://localhost:" + port + "/BookStore;create=true");
		// the Derby client of the database bundle, as the database scripts load it
		Driver client = (Driver) new URLClassLoader(new URL[] {
				new File(DBPlugin.getDefault().getDriverLocationPath(), "derbyclient-10.14.2.0.jar").toURI().toURL() })
				.loadClass("org.apache.derby.jdbc.ClientDriver").getDeclaredConstructor().newInstance();
		Properties user = new Properties();
		user.setProperty("user", "manager");
		user.setProperty("password", "manager");
		try (Connection connection = client.connect(props.get("url"), user)) {
			connection.createStatement().execute("CREATE TABLE OLD (ID INT)");
		}
		assertTrue(DerbyUtils.databaseExists(props));

		DerbyUtils.stopServer(props);
		DerbyUtils.deleteDatabase(props);

		assertFalse(DerbyUtils.databaseExists(props));
		// the server starts again at once
		for (int i = 0; i < 300 && !answers(port); i++) {
			Thread.sleep(100);
		}
		try (Connection connection = client.connect(props.get("url"), user)) {
			assertFalse(connection.getMetaData().getTables(null, "MANAGER", "OLD", null).next());
			connection.createStatement().execute("CREATE TABLE NEW (ID INT)");
		}
		assertTrue(DerbyUtils.databaseExists(props));
	}

	private static boolean answers(int port) {
		try (Socket socket = new Socket("localhost", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
