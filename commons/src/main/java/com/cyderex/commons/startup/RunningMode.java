package com.cyderex.commons.startup;

import com.google.common.base.Strings;

/**
 * How the program was started: by a test runner, by the UI test runner, or from the development
 * workspace's sources.
 */
public final class RunningMode {

	private RunningMode() {
	}

	/** Started by a JUnit runner (plain or inside the platform). */
	public static boolean isTestsMode() {
		return isUITestsMode() || Boolean.getBoolean("com.cyderex.tests") || commandsContain("junit");
	}

	/** Started by the UI test application, which drives the UI itself (see the splash tester). */
	public static boolean isUITestsMode() {
		return Boolean.getBoolean("com.cyderex.uitests") || commandsContain("uitestapplication");
	}

	/** Started from the development workspace: the platform then runs with the "osgi.dev" setting. */
	public static boolean isRunningFromSources() {
		return !Strings.isNullOrEmpty(System.getProperty("osgi.dev"));
	}

	private static boolean commandsContain(String token) {
		String application = Strings.nullToEmpty(System.getProperty("eclipse.application"))
				+ Strings.nullToEmpty(System.getProperty("eclipse.commands"));
		return application.toLowerCase().contains(token);
	}
}
