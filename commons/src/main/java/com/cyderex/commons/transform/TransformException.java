/*
 * Reports a failed transformation together with an immutable copy of its problems, taken at
 * construction so that later changes to the caller's list don't show. The cause-only constructor
 * leaves the list empty, and a null list or a null problem makes construction fail.
 */
package com.cyderex.commons.transform;

import com.cyderex.commons.transform.groovy.GroovyProblem;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A transformation (template or script) failed; the problems say where and why.
 */
public class TransformException extends Exception {

	private static final long serialVersionUID = 1L;

	private final List<GroovyProblem> problems;

	public TransformException(String message, List<GroovyProblem> problems) {
		super(message);
		this.problems = ImmutableList.copyOf(problems);
	}

	public TransformException(String message, Throwable cause) {
		super(message, cause);
		this.problems = ImmutableList.of();
	}

	public TransformException(String message, Throwable cause, List<GroovyProblem> problems) {
		super(message, cause);
		this.problems = ImmutableList.copyOf(problems);
	}

	public List<GroovyProblem> getProblems() {
		return problems;
	}
}
