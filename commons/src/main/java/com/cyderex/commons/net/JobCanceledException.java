package com.cyderex.commons.net;

/** Thrown inside a job's work when its monitor was canceled, to leave the work at once. */
public class JobCanceledException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JobCanceledException() {
		super("Canceled");
	}

	public JobCanceledException(String message) {
		super(message);
	}
}
