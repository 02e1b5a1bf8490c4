/*
 * Tests the mobile build dashboard only through its HTTP interface: each test builds a dashboard,
 * fetches its page or its poll JSON with plain URL reads, and disposes it in finally so that
 * happens even when an assertion fails.
 */
package com.cyderex.ide.deploy.core.mobile.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

import com.google.common.io.ByteStreams;
import com.cyderex.project.build.tool.BuildResult;

/** The mobile dashboard serves its page and the served application's address with its QR code. */
public class MobileBuildDashboardTest {

	private static String get(URL url) throws Exception {
		// Reads the whole body as UTF-8; try-with-resources closes the stream on success or
		// failure.
		try (InputStream in = url.openStream()) {
			return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void servedAddressReachesThePage() throws Exception {
		System.setProperty("com.cyderex.tests", "true");
		MobileBuildDashboard dashboard = new MobileBuildDashboard(0);
		try {
			assertTrue(get(dashboard.getUrl()).contains("/poll?version="));
			dashboard.reportServerReady("shop", InetAddress.getByName("192.168.1.20"), 3000);
			JSONObject test = new JSONObject(get(new URL(dashboard.getUrl(), "/poll?version=-1"))).getJSONObject("items").getJSONObject("test");
			assertEquals("shop", test.getString("projectName"));
			assertEquals("192.168.1.20:3000", test.getString("serve_address"));
			// The QR code of the served address comes inline as a base64 PNG data URL.
			assertTrue(test.getString("serve_address_qrcode_url").startsWith("data:image/png;base64,"));
			assertEquals("192.168.1.20:3000", dashboard.getItemValue("shop.server"));
		} finally {
			dashboard.dispose();
		}
	}

	@Test
	public void failedInstallStateReadsAsJson() throws Exception {
		System.setProperty("com.cyderex.tests", "true");
		MobileBuildDashboard dashboard = new MobileBuildDashboard(0);
		try {
			BuildResult result = new BuildResult();
			result.setLocalRunnableStrategy(parameters -> {
				// The backslashes are escaped in the source, so the message holds single
				// backslashes, and the check below proves they come back unchanged through JSON
				// escaping.
				throw new Exception("Cannot open C:\\apps\\shop.appx");
			});
			dashboard.reportWindowsBuildReady("shop", result);
			get(new URL(dashboard.getUrl(), "/install/shop.build.windows"));
			String state = null;
			// The install outcome arrives after the request returns, so this polls every 50 ms, up
			// to 100 times (about five seconds), until the state mentions failed.
			for (int i = 0; i < 100 && (state == null || !state.contains("failed")); i++) {
				Thread.sleep(50);
				JSONObject windows = new JSONObject(get(new URL(dashboard.getUrl(), "/poll?version=-1"))).getJSONObject("items")
						.getJSONObject("build-windows");
				state = windows.optString("build_install_state", null);
			}
			// The install state is a JSON document nested as a string inside the poll item, so it
			// is parsed a second time.
			JSONObject installState = new JSONObject(state);
			assertEquals("failed", installState.getString("state"));
			assertEquals("Cannot open C:\\apps\\shop.appx", installState.getString("error"));
		} finally {
			dashboard.dispose();
		}
	}
}
