/*
 * split walks the input with the separator matcher, cutting one piece before each non-empty match
 * and a last piece after the final match. add then trims pieces or drops them as the two flags
 * say, and records each piece with its start offset in the input.
 */
package com.cyderex.ide.model.transform;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a string on a separator pattern like Guava's Splitter, but each piece keeps its
 * position in the string: {@code start()} and {@code end()} bound {@code get()} in the input.
 * Immutable: trimResults and omitEmptyStrings return new splitters.
 */
public final class SplitMatcher {

	/** A piece of the split string and where it stands in it. */
	public interface Match {
		String get();

		int start();

		int end();
	}

	public abstract static class AbstractMatch implements Match {

		@Override
		public String toString() {
			return String.format("<%d,%d>%s", start(), end(), get());
		}
	}

	private static final class SimpleMatch extends AbstractMatch {
		private final String value;
		private final int start;

		SimpleMatch(String value, int start) {
			this.value = value;
			this.start = start;
		}

		@Override
		public String get() {
			return value;
		}

		@Override
		public int start() {
			return start;
		}

		@Override
		public int end() {
			return start + value.length();
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof SimpleMatch && ((SimpleMatch) obj).start == start && ((SimpleMatch) obj).value.equals(value);
		}

		@Override
		public int hashCode() {
			return value.hashCode() * 31 + start;
		}
	}

	private final Pattern separator;
	private final boolean trim;
	private final boolean omitEmpty;

	private SplitMatcher(Pattern separator, boolean trim, boolean omitEmpty) {
		this.separator = separator;
		this.trim = trim;
		this.omitEmpty = omitEmpty;
	}

	public static SplitMatcher onPattern(String separatorPattern) {
		return new SplitMatcher(Pattern.compile(separatorPattern), false, false);
	}

	public SplitMatcher trimResults() {
		return new SplitMatcher(separator, true, omitEmpty);
	}

	public SplitMatcher omitEmptyStrings() {
		return new SplitMatcher(separator, trim, true);
	}

	/**
	 * Example with \\s+ and omitEmptyStrings on "a  b ": the pieces are 0..1 "a" and 3..4 "b",
	 * plus an empty piece at 5 that is dropped, giving <0,1>a and <3,4>b. Empty input yields one
	 * empty piece at 0, or no piece when empties are omitted.
	 */
	public Iterable<Match> split(CharSequence sequence) {
		String s = sequence.toString();
		List<Match> matches = new ArrayList<Match>();
		Matcher m = separator.matcher(s);
		int from = 0;
		while (from <= s.length()) {
			int to;
			int next;
			// An empty separator match counts as no match, so the rest of the input becomes the
			// last piece.
			if (m.find(from) && m.end() > m.start()) {
				to = m.start();
				next = m.end();
			} else {
				to = s.length();
				// Setting next past the end stops the loop after this final piece.
				next = s.length() + 1;
			}
			add(matches, s, from, to);
			from = next;
		}
		return matches;
	}

	private void add(List<Match> matches, String s, int start, int end) {
		if (trim) {
			// Trimming moves start and end inward, so the recorded start is that of the first kept
			// character: " x ,y" split on "," gives <1,2>x.
			while (start < end && Character.isWhitespace(s.charAt(start))) {
				start++;
			}
			while (end > start && Character.isWhitespace(s.charAt(end - 1))) {
				end--;
			}
		}
		if (omitEmpty && start == end) {
			return;
		}
		matches.add(new SimpleMatch(s.substring(start, end), start));
	}
}
