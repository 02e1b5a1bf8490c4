/*
 * Starts an in-process HTTP server, points the statistics service URL property at its /statistics
 * context, installs credentials for "joe", enables statistics and sends them. It then checks that
 * the request body the handler captured names that user under the store's key. The finally block
 * puts back the saved state, clears the property and stops the server, so later tests see the
 * state they had before.
 */
package com.cyderex.ide.store.internal.contributors;

import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.URLDecoder;

import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.SerialTypeHelper;
import com.cyderex.commons.startup.UsageStatisticsManager;
import com.cyderex.commons.startup.UsageStatisticsManager.UsageStatisticsState;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * The usage statistics the IDE sends (once the user opted in) carry the activated
 * user's name from the store's contributor, registered through its extension.
 */
public class UsageStatisticsContributorTest {

	@Test
	public void statisticsCarryTheActivatedUser() throws Exception {
		final StringBuilder received = new StringBuilder();
		// Port 0 lets the system pick a free port, which is read back when the URL is built; a
		// backlog of 0 means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/statistics", exchange -> {
			// The handler appends the decoded body to the shared builder, which the assertion
			// reads once sendUsageStatistics returns; -1 sends the 200 with no response body.
			received.append(URLDecoder.decode(IOUtils.toString(exchange.getRequestBody(), "UTF-8"), "UTF-8"));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		CredentialsInfo savedCredentials = WRUIStartupPlugin.getCredentialsInfo();
		UsageStatisticsState savedState = UsageStatisticsManager.getUsageStatistics();
		try {
			System.setProperty(UsageStatisticsManager.STATISTICS_SERVICE_URL_PROPERTY,
					"http://localhost:" + server.getAddress().getPort() + "/statistics");
			SerialTypeHelper.setCredentials(new CredentialsInfo("joe", "secret", ""));
			UsageStatisticsManager.setUsageStatistics(UsageStatisticsState.ENABLED);
			UsageStatisticsManager.sendUsageStatistics();
			assertTrue(received.toString(), received.toString().contains("com.cyderex.ide.store.core.CU=joe"));
		} finally {
			UsageStatisticsManager.setUsageStatistics(savedState);
			SerialTypeHelper.setCredentials(savedCredentials);
			System.clearProperty(UsageStatisticsManager.STATISTICS_SERVICE_URL_PROPERTY);
			server.stop(0);
		}
	}
}
