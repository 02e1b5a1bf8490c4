package com.cyderex.project.build;

/** An error met during a build that did not stop it (when the build does not fail on errors). */
public class BuildError {

	private final String message;
	private final Throwable cause;

	public BuildError(String message, Throwable cause) {
		this.message = message;
		this.cause = cause;
	}

	public String getMessage() {
		return message;
	}

	public Throwable getCause() {
		return cause;
	}

	@Override
	public String toString() {
		return message;
	}
}
