package com.cyderex.project.build.tool;

/** A problem a build reports. */
public class BuildProblem {

	public enum Severity {
		ERROR, WARNING, INFO
	}

	private final Severity severity;
	private final String message;

	public BuildProblem(Severity severity, String message) {
		this.severity = severity;
		this.message = message;
	}

	public Severity getSeverity() {
		return severity;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return severity + ": " + message;
	}
}
