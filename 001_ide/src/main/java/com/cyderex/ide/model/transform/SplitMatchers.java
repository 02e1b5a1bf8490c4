package com.cyderex.ide.model.transform;

/** Shared splitters. */
public final class SplitMatchers {

	/** Splits a list of ids separated by white space. */
	public static final SplitMatcher WHITESPACE_SPLITTER = SplitMatcher.onPattern("\\s+").omitEmptyStrings();

	private SplitMatchers() {
	}
}
