package com.cyderex.cloud.client;

/** The state of a cloud application. A free application is suspended when idle. */
public enum CloudStatus {
	CREATING, RUNNING, SUSPENDED, STOPPED, UNKNOWN;

	public static CloudStatus get(String name) {
		try {
			return valueOf(name.toUpperCase());
		} catch (Exception e) {
			return UNKNOWN;
		}
	}
}
