/*
 * Parses dotted version text into integer segments plus trailing qualifier text, then orders
 * versions segment by segment and finally by qualifier. Trailing zero segments are dropped at
 * parse time, so "1.2.0" and "1.2" hold equal segment lists and hashCode stays in step with
 * equals, which relies on compareTo.
 */
package com.cyderex.commons.base;

import java.util.ArrayList;
import java.util.List;

import com.google.common.base.Joiner;
import com.google.common.primitives.Ints;

/**
 * A dotted version such as "3.2.1"; the numeric segments are compared in order, a missing
 * segment counting as 0, and any text after them (a qualifier) last.
 */
public final class Version implements Comparable<Version> {

	private final List<Integer> segments;

	private final String qualifier;

	private Version(List<Integer> segments, String qualifier) {
		this.segments = segments;
		this.qualifier = qualifier;
	}

	/** Parses the version; throws IllegalArgumentException when it does not start with a number. */
	public static Version of(String text) {
		String s = text.trim();
		List<Integer> segments = new ArrayList<>();
		int i = 0;
		while (i < s.length()) {
			int j = i;
			while (j < s.length() && Character.isDigit(s.charAt(j))) {
				j++;
			}
			if (j == i) {
				break;
			}
			segments.add(Integer.valueOf(s.substring(i, j)));
			i = j;
			// A dot continues the loop only when a digit follows it: in "1.2.beta" parsing stops
			// at ".beta", and in "1." the lone dot is left for the qualifier.
			if (i < s.length() && s.charAt(i) == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))) {
				i++;
			} else {
				break;
			}
		}
		if (segments.isEmpty()) {
			throw new IllegalArgumentException("Invalid version: " + text);
		}
		String qualifier = s.substring(i).trim();
		// Only one leading separator is removed: "1.0-rc" gets qualifier "rc", and "1." gets "".
		if (qualifier.startsWith(".") || qualifier.startsWith("-") || qualifier.startsWith("_")) {
			qualifier = qualifier.substring(1);
		}
		// "1.0.0" keeps only [1]; "0.0" keeps [0], since at least one segment must stay.
		while (segments.size() > 1 && segments.get(segments.size() - 1) == 0) {
			segments.remove(segments.size() - 1);
		}
		return new Version(segments, qualifier);
	}

	@Override
	public int compareTo(Version other) {
		int n = Math.max(segments.size(), other.segments.size());
		for (int i = 0; i < n; i++) {
			int c = Ints.compare(segment(i), other.segment(i));
			if (c != 0) {
				return c;
			}
		}
		// Qualifiers compare as plain strings, so an empty qualifier sorts first: "1.0" is below
		// "1.0.beta".
		return qualifier.compareTo(other.qualifier);
	}

	private int segment(int i) {
		return i < segments.size() ? segments.get(i) : 0;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Version && compareTo((Version) obj) == 0;
	}

	@Override
	public int hashCode() {
		return segments.hashCode() * 31 + qualifier.hashCode();
	}

	@Override
	public String toString() {
		List<Integer> shown = new ArrayList<>(segments);
		while (shown.size() < 3) {
			shown.add(0);
		}
		// Pads the display to three segments: "2" prints "2.0.0" and "1.5-rc" prints "1.5.0.rc".
		return Joiner.on('.').join(shown) + (qualifier.isEmpty() ? "" : "." + qualifier);
	}
}
