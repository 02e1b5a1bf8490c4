package com.cyderex.ide.store.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Calling a running IDE's installer with an item id and finding the running IDEs
 * and writing their install endpoints: the two installer applications against a local server that
 * answers like the running IDE's control server (a name on /SupportCydeRexStoreInstaller, an
 * install request on /InstallStoreItem/).
 */
public class StoreInstallerApplicationsTest {

	private HttpServer ide;
	private final List<String> installRequests = new CopyOnWriteArrayList<String>();

	@Before
	public void startIde() throws IOException {
		for (int port = 4480; port < 4489 && ide == null; port++) {
			try {
				ide = HttpServer.create(new InetSocketAddress("localhost", port), 0);
			} catch (IOException busy) {
				// another one is there: try the next port of the range
			}
		}
		ide.createContext("/SupportCydeRexStoreInstaller", exchange -> {
			byte[] name = "CydeRex Test".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, name.length);
			exchange.getResponseBody().write(name);
			exchange.close();
		});
		ide.createContext("/InstallStoreItem/", exchange -> {
			installRequests.add(exchange.getRequestURI().getRawQuery());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		ide.start();
	}

	@After
	public void stopIde() {
		ide.stop(0);
	}

	/** The nine probes share a counter: a lost update would keep the application waiting. */
	@Test(timeout = 30000)
	public void retrieveWritesTheInstallEndpointOfEachRunningIde() throws Exception {
		File file = File.createTempFile("ides", ".txt");
		file.deleteOnExit();
		new RetrieveRunningCydeRexApplication().doStart(new String[] { "-filePath", file.getPath() }, false);
		String port = String.valueOf(ide.getAddress().getPort());
		assertTrue(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)
				.contains("CydeRex Test|http://localhost:" + port + "/InstallStoreItem/?itemId="));
	}

	@Test
	public void callSendsTheItemIdAfterTheLastEqualsSign() throws Exception {
		String url = "http://localhost:" + ide.getAddress().getPort() + "/InstallStoreItem/?itemId=42";
		new CallCydeRexStoreInstallerApplication().doStart(new String[] { "-url", url }, false);
		assertEquals(1, installRequests.size());
		assertTrue(installRequests.get(0), installRequests.get(0).contains("itemId=42"));
	}

	@Test(expected = RuntimeException.class)
	public void retrieveWithoutFilePathFails() throws Exception {
		new RetrieveRunningCydeRexApplication().doStart(new String[0], false);
	}
}
