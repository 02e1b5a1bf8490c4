package com.cyderex.ide.ui.update;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.services.updates.client.UpdatesClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.junit.After;
import org.junit.Test;

/**
 * The update check at the start asks the update-info service with the product version
 * and, as a newer release is offered, opens the "Updates Available" popup. The service is the
 * update stand-in of stubs/services, started as product/cyderex starts it (its jar, free ports) and
 * named by the setting cyderex.updates.url that product/cyderex gives.
 */
public class CydeRexUpgraderTest {

	private Process services;

	private File data;

	@After
	public void stop() throws Exception {
		System.clearProperty(UpdatesClient.URL_PROPERTY);
		services.destroyForcibly().waitFor();
		FileUtils.deleteDirectory(data);
		Window popup = popup();
		if (popup != null) {
			popup.close();
		}
	}

	@Test
	public void newerReleaseOpensThePopup() throws Exception {
		data = Files.createTempDirectory("services").toFile();
		File releases = new File(data, "releases.json");
		Files.write(releases.toPath(), "[{\"version\":\"999.0.0\",\"message\":\"A new release\"}]".getBytes(StandardCharsets.UTF_8));
		// the checkout's stubs/services beside product/target/cyderex, the installation these tests run in
		File jar = new File(Platform.getInstallLocation().getURL().getFile(),
				"../../../stubs/services/target/com.cyderex.stubs.services-1.0.0.jar");
		services = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar",
				jar.getPath(), "0", "0", "0", "0", data.getPath(), releases.getPath(), "-", "0").start();
		String started = new BufferedReader(new InputStreamReader(services.getInputStream(), StandardCharsets.UTF_8)).readLine();
		Matcher updates = Pattern.compile("update stand-in at ([^,]+)").matcher(String.valueOf(started));
		assertTrue(started, updates.find());
		System.setProperty(UpdatesClient.URL_PROPERTY, updates.group(1));

		WRUIPlugin.searchCydeRexUpgrader();
		Display display = Display.getCurrent();
		for (int i = 0; i < 300 && (popup() == null || popup().getShell() == null); i++) {
			while (display.readAndDispatch()) {
			}
			Thread.sleep(100);
		}
		assertNotNull(popup());
		assertTrue(popup().getShell().isVisible());
	}

	private static Window popup() throws Exception {
		Field field = CydeRexUpgrader.class.getDeclaredField("popup");
		field.setAccessible(true);
		return (Window) field.get(CydeRexUpgrader.INSTANCE);
	}
}
