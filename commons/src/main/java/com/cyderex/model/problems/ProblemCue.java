package com.cyderex.model.problems;

/**
 * Thrown by a query that meets a model it cannot answer for: checks stop on it and report the
 * model as malformed instead of failing.
 */
public class ProblemCue extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ProblemCue(String message) {
		super(message);
	}

	public ProblemCue(String message, Throwable cause) {
		super(message, cause);
	}
}
