/*
 * Supplies a Guava function mapping a string to its length, where a null string counts as zero
 * instead of failing.
 */
package com.cyderex.commons.base;

import com.google.common.base.Function;

public final class StringFunctions {

	private StringFunctions() {
	}

	/** The length of a string, 0 for null. */
	public static Function<String, Integer> length() {
		return new Function<String, Integer>() {
			@Override
			public Integer apply(String s) {
				return s == null ? 0 : s.length();
			}
		};
	}
}
