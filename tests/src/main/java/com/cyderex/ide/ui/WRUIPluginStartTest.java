package com.cyderex.ide.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.ui.browsercontrol.BrowserControlManager;
import com.cyderex.commons.mf.ui.console.EclipseConsoleBuilder;
import com.cyderex.commons.startup.UsageStatisticsManager;
import com.cyderex.ide.store.installer.AbstractCydeRexApplication;
import com.cyderex.ide.store.installer.RetrieveRunningCydeRexApplication;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Once the UI plug-in has started, the browser extension finds the IDE on
 * the local control port (4480-4489) and gets its identity, and the CydeRex console logger writes
 * to the System Output console. The usage statistics' activation-time listener, which the plug-in's
 * start installs on a thread of its own (at the IDE's start, before the workbench exists), is
 * installed once the workbench is there. The store installer application finds
 * this IDE and writes its install endpoint, whose form (a trailing slash) names the IDE's actions; the
 * application tells the launcher it runs, which takes the splash down before it ends.
 */
public class WRUIPluginStartTest {

	@BeforeClass
	public static void startPlugin() throws Exception {
		Platform.getBundle(WRUIPlugin.PLUGIN_ID).start();
	}

	@Test
	public void browserExtensionGetsTheIdentity() throws Exception {
		for (int i = 0; i < 300 && BrowserControlManager.INSTANCE.getCurrentPort() == null; i++) {
			spin(100);
		}
		Integer port = BrowserControlManager.INSTANCE.getCurrentPort();
		assertNotNull(port);
		assertTrue(port >= 4480 && port <= 4489);
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/GetIdentity")
				.openConnection();
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			assertTrue(IOUtils.toString(in, StandardCharsets.UTF_8).startsWith("CydeRex "));
		}
	}

	/** A web page's request, which the browser marks with the page's origin or as cross-site, gets no identity; the extension's does. */
	@Test
	public void webPageGetsNoIdentityTheExtensionDoes() throws Exception {
		for (int i = 0; i < 300 && BrowserControlManager.INSTANCE.getCurrentPort() == null; i++) {
			spin(100);
		}
		URI uri = URI.create("http://127.0.0.1:" + BrowserControlManager.INSTANCE.getCurrentPort() + "/GetIdentity");
		HttpClient client = HttpClient.newHttpClient();
		assertEquals(403, client.send(HttpRequest.newBuilder(uri).header("Origin", "https://example.com").build(),
				HttpResponse.BodyHandlers.ofString()).statusCode());
		assertEquals(403, client.send(HttpRequest.newBuilder(uri).header("Sec-Fetch-Site", "cross-site").build(),
				HttpResponse.BodyHandlers.ofString()).statusCode());
		HttpResponse<String> extension = client.send(HttpRequest.newBuilder(uri).header("Origin", "chrome-extension://abc")
				.header("Sec-Fetch-Site", "none").build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, extension.statusCode());
		assertTrue(extension.body().startsWith("CydeRex "));
	}

	@Test
	public void storeInstallerApplicationFindsThisIde() throws Exception {
		for (int i = 0; i < 300 && BrowserControlManager.INSTANCE.getCurrentPort() == null; i++) {
			spin(100);
		}
		Integer port = BrowserControlManager.INSTANCE.getCurrentPort();
		File file = File.createTempFile("ides", ".txt");
		try {
			RetrieveRunningCydeRexApplication retrieve = new RetrieveRunningCydeRexApplication();
			Method doStart = AbstractCydeRexApplication.class.getDeclaredMethod("doStart", String[].class, boolean.class);
			doStart.setAccessible(true);
			doStart.invoke(retrieve, new String[] { "-filePath", file.getPath() }, false);
			String ides = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			assertTrue(ides, ides.startsWith("CydeRex ") && ides.contains("|http://localhost:" + port + "/InstallStoreItem/?itemId="));
			HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/GetIdentity/")
					.openConnection();
			assertEquals(200, connection.getResponseCode());

			boolean[] running = new boolean[1];
			IApplicationContext context = (IApplicationContext) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { IApplicationContext.class }, (proxy, method, args) -> {
						running[0] |= method.getName().equals("applicationRunning");
						return null;
					});
			try {
				retrieve.start(context);
			} catch (RuntimeException noFilePathInThisRun) {
			}
			assertTrue(running[0]);
		} finally {
			file.delete();
		}
	}

	@Test
	public void consoleLoggerWritesToTheSystemOutputConsole() throws Exception {
		String text = "console check " + System.nanoTime();
		Logger.getLogger("CydeRexConsoleLogger").warn(text);
		for (int i = 0; i < 100 && !consoleText().contains(text); i++) {
			spin(100);
		}
		assertTrue(consoleText().contains(text));
	}

	@Test
	public void activationTimeListenerIsInstalledOnceTheWorkbenchExists() throws Exception {
		IWorkbench workbench = PlatformUI.getWorkbench();
		int installed = activationTimeListeners(workbench);
		Field instance = workbench.getClass().getDeclaredField("instance");
		instance.setAccessible(true);
		Method install = WRUIPlugin.class.getDeclaredMethod("installActivationTimeListener");
		install.setAccessible(true);
		// as at the start: the plug-in's thread runs before the workbench is created
		instance.set(null, null);
		try {
			install.invoke(null);
			Thread.sleep(1000);
		} finally {
			instance.set(null, workbench);
		}
		for (int i = 0; i < 100 && activationTimeListeners(workbench) == installed; i++) {
			spin(100);
		}
		assertEquals(installed + 1, activationTimeListeners(workbench));
	}

	private static int activationTimeListeners(IWorkbench workbench) throws Exception {
		Class<?> manager = workbench.getClass();
		while (!manager.getSimpleName().equals("EventManager")) {
			manager = manager.getSuperclass();
		}
		Method listeners = manager.getDeclaredMethod("getListeners");
		listeners.setAccessible(true);
		int count = 0;
		for (Object listener : (Object[]) listeners.invoke(workbench)) {
			if (listener.getClass().getName().startsWith(UsageStatisticsManager.class.getName() + "$")) {
				count++;
			}
		}
		return count;
	}

	private static String consoleText() {
		return EclipseConsoleBuilder.DEFAULT_INSTANCE.getConsole().getDocument().get();
	}

	static void spin(long millis) throws InterruptedException {
		Display display = Display.getCurrent();
		while (display != null && display.readAndDispatch()) {
		}
		Thread.sleep(millis);
	}
}
