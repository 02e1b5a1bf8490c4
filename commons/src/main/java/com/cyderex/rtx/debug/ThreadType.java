package com.cyderex.rtx.debug;

import com.cyderex.debug.profile.IThreadType;

/** What a debugged thread of the run time serves. */
public enum ThreadType implements IThreadType {

	REQUEST("HTTP request"), JOB("Scheduled job");

	private final String description;

	private ThreadType(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
