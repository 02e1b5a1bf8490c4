/*
 * Starts a local UpdatesServer with four releases and asks UpdatesClient which updates it would
 * offer to an installed version. From 8.6.0 the client picks the newest release of the same major
 * version, 8.6.2 with its message (neither 8.6.1 nor 8.5.0), and the next major release, 9.0.0.
 * From 9.0.0 it offers neither.
 */
package com.cyderex.services.updates.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.cyderex.stubs.updates.UpdatesServer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The startup update check (016_ui CydeRexUpgrader) against the update stand-in. */
public class UpdatesClientTest {

	@Test
	public void offersTheNewestMinorAndMajorRelease() throws Exception {
		JSONArray releases = new JSONArray().put(new JSONObject().put("version", "8.5.0").put("message", "old"))
				.put(new JSONObject().put("version", "8.6.2").put("message", "fixes")).put(new JSONObject().put("version", "8.6.1").put("message", "x"))
				.put(new JSONObject().put("version", "9.0.0").put("message", "new major"));
		// Port 0 is passed, so the test takes the address from getUrl instead of fixing one.
		UpdatesServer server = new UpdatesServer(0, releases);
		server.start();
		try {
			UpdatesStatus status = UpdatesClient.newBuilder().urls(List.of(server.getUrl())).version("8.6.0").build().getStatus();
			assertEquals("8.6.2", status.getMinorVersion().get());
			assertEquals("fixes", status.getMinorMessage().get());
			assertEquals("9.0.0", status.getMajorVersion().get());

			UpdatesStatus latest = UpdatesClient.newBuilder().urls(List.of(server.getUrl())).version("9.0.0").build().getStatus();
			assertFalse(latest.getMinorVersion().isPresent());
			assertFalse(latest.getMajorVersion().isPresent());
		} finally {
			// Stopping the server in finally releases it even when an assertion fails.
			server.stop();
		}
	}
}
