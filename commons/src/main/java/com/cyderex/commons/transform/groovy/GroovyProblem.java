package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.Span;

/**
 * A problem found in a Groovy script or template: its severity, description and where it is
 * (null when unknown).
 */
public class GroovyProblem {

	/** Ordered from the least to the most severe. */
	public enum Severity {
		IGNORE, WARNING, ERROR
	}

	private Severity severity;
	private final String message;
	private final Span span;

	public GroovyProblem(Severity severity, String message, Span span) {
		this.severity = severity;
		this.message = message;
		this.span = span;
	}

	public Severity getSeverity() {
		return severity;
	}

	public void setSeverity(Severity severity) {
		this.severity = severity;
	}

	public String getMessage() {
		return message;
	}

	public String getDescription() {
		return message;
	}

	public Span getSpan() {
		return span;
	}

	@Override
	public String toString() {
		return severity + (span == null ? "" : " at " + (span.getStart().getLine() + 1) + ":"
				+ (span.getStart().getColumn() + 1)) + ": " + message;
	}
}
