/*
 * Shared toString for split matches that prints the range and then the text, for example <2,5>abc.
 */
package com.cyderex.ide.model.transform;

abstract class AbstractSplitterMatch implements SplitMatcher.Match {

	protected AbstractSplitterMatch() {
	}

	@Override
	public String toString() {
		return String.format("<%d,%d>%s", start(), end(), get());
	}
}
