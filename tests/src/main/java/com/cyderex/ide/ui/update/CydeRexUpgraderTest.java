package com.cyderex.ide.ui.update;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.ide.ui.WRUIPlugin;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.junit.After;
import org.junit.Test;

/**
 * Job 016-57: the update check asks the update-info service (a stand-in on this machine) with the
 * product version and, as a newer release is offered, opens the "Updates Available" popup.
 */
public class CydeRexUpgraderTest {

	private static final String URLS_PROPERTY = "com.cyderex.ide.ui.update.CydeRexUpgrader.updateInfoURLs";

	private HttpServer server;

	private volatile String query;

	@After
	public void stop() throws Exception {
		System.clearProperty(URLS_PROPERTY);
		server.stop(0);
		Window popup = popup();
		if (popup != null) {
			popup.close();
		}
	}

	@Test
	public void newerReleaseOpensThePopup() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/updates", exchange -> {
			query = exchange.getRequestURI().getQuery();
			byte[] body = "{\"releases\":[{\"version\":\"999.0.0\",\"message\":\"A new release\"}]}"
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.setProperty(URLS_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/updates");

		WRUIPlugin.searchCydeRexUpgrader();
		Display display = Display.getCurrent();
		for (int i = 0; i < 300 && (popup() == null || popup().getShell() == null); i++) {
			while (display.readAndDispatch()) {
			}
			Thread.sleep(100);
		}
		assertNotNull(popup());
		assertTrue(popup().getShell().isVisible());
		assertTrue(query.startsWith("version="));
	}

	private static Window popup() throws Exception {
		Field field = CydeRexUpgrader.class.getDeclaredField("popup");
		field.setAccessible(true);
		return (Window) field.get(CydeRexUpgrader.INSTANCE);
	}
}
