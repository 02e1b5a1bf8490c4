package com.cyderex.model.problems;

/**
 * The model does not have the structure a query expects.
 */
public class MalformedModelException extends ProblemCue {

	private static final long serialVersionUID = 1L;

	public MalformedModelException(String message) {
		super(message);
	}
}
