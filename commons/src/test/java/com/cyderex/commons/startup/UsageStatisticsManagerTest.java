/*
 * Runs a local statistics server and points the manager at it through a system property. user.home
 * is moved to a fresh temporary folder for each test and restored afterwards. The test increments
 * counters, sends reports before and after enabling statistics, and reads the reports the server
 * received.
 */
package com.cyderex.commons.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.startup.UsageStatisticsManager.UsageStatisticsState;
import com.cyderex.commons.startup.UsageStatisticsManager.UsageStatisticsType;
import com.cyderex.stubs.statistics.StatisticsServer;

import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The usage counts reach the statistics service (the stand-in) only after the user opted in. */
public class UsageStatisticsManagerTest {

	private StatisticsServer server;
	private String oldUserHome;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server pick a free port; getUrl then gives the address the manager must
		// use.
		server = StatisticsServer.start(0, null);
		System.setProperty(UsageStatisticsManager.STATISTICS_SERVICE_URL_PROPERTY, server.getUrl());
		oldUserHome = System.getProperty("user.home");
		System.setProperty("user.home", Files.createTempDirectory("cyderex-home").toString());
	}

	@After
	public void tearDown() {
		server.stop();
		System.setProperty("user.home", oldUserHome);
	}

	@Test
	public void countsAreSentOnceAfterOptIn() throws Exception {
		UsageStatisticsType.WEB_GENERATION.increment();
		UsageStatisticsManager.sendUsageStatistics();
		assertTrue("nothing is sent before the opt-in", server.getReports().isEmpty());

		UsageStatisticsManager.setUsageStatistics(UsageStatisticsState.ENABLED);
		UsageStatisticsType.WEB_GENERATION.increment();
		UsageStatisticsType.WR_WIKI.increment();
		UsageStatisticsManager.sendUsageStatistics();
		Map<String, String> report = server.getReports().get(0);
		// WEB_GENERATION reads 2 because the increment made before the opt-in was kept and is sent
		// together with the one made after it.
		assertEquals("2", report.get("WEB_GENERATION"));
		assertEquals("1", report.get("WR_WIKI"));
		assertEquals(WRUIStartupPlugin.EDITION_ID.id, report.get("edition"));

		// A second send still produces a report, but counts already sent are no longer in it.
		UsageStatisticsManager.sendUsageStatistics();
		assertFalse("sent counts are not sent again", server.getReports().get(1).containsKey("WEB_GENERATION"));
	}
}
