package com.cyderex.model.mobile.problems;

import com.cyderex.model.problems.ProblemCue;

/**
 * A mobile domain element that must be mapped on a server element is not.
 */
public class MissingServerMappingException extends ProblemCue {

	private static final long serialVersionUID = 1L;

	public MissingServerMappingException(String message) {
		super(message);
	}
}
