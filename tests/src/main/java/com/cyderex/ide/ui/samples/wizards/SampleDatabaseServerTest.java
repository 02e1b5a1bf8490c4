package com.cyderex.ide.ui.samples.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.db.utils.DerbyUtils;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.Platform;
import org.junit.After;
import org.junit.Test;

/**
 * Jobs 019-07 and 020-02: the tutorial and the samples fill their databases through a Derby network server, which
 * product/cyderex starts from the product's Derby jars; replacing a sample stops it (DerbyUtils.stopServer, Derby's
 * NetworkServerControl as the product holds it) before its folder is deleted. Here a server is started the same way
 * on a free port.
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
	public void aSampleReplacementStopsTheServerOfItsDatabase() throws Exception {
		File plugins = new File(Platform.getInstallLocation().getURL().getFile(), "plugins");
		String classPath = "";
		for (File jar : plugins.listFiles((dir, name) -> name.matches("derby(net)?_.*\\.jar"))) {
			classPath += jar.getPath() + File.pathSeparator;
		}
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		home = Files.createTempDirectory("derby").toFile();
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dderby.system.home=" + home, "-cp", classPath, "org.apache.derby.drda.NetworkServerControl", "start",
				"-p", String.valueOf(port), "-noSecurityManager").inheritIO().start();
		for (int i = 0; i < 300 && !answers(port); i++) {
			Thread.sleep(100);
		}
		assertTrue(answers(port));

		Map<String, String> props = new HashMap<String, String>();
		props.put("derby.system.home", home.getPath());
		props.put("url", "jdbc:derby://localhost:" + port + "/BookStore;create=true");
		DerbyUtils.stopServer(props);

		assertTrue(server.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, server.exitValue());
	}

	private static boolean answers(int port) {
		try (Socket socket = new Socket("localhost", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
