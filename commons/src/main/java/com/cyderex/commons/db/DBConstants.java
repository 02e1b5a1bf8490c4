package com.cyderex.commons.db;

public final class DBConstants {

	/** The tables of the Quartz job store, without their prefix ("QRTZ_" by default). */
	public static final String[] DEFAULT_JOB_TABLES = { "job_details", "job_listeners", "triggers", "simple_triggers",
			"cron_triggers", "simprop_triggers", "blob_triggers", "trigger_listeners", "calendars", "paused_trigger_grps",
			"fired_triggers", "scheduler_state", "locks" };

	/** The job store tables that newer Quartz versions no longer create. */
	public static final String[] DEPRECATED_JOB_TABLES = { "job_listeners", "trigger_listeners" };

	/** The tables of the data services, without their prefix ("WR_" by default). */
	public static final String[] DEFAULT_DATA_SERVICES_TABLES = { "DELETE_HISTORY" };

	private DBConstants() {
	}
}
