package com.cyderex.commons.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public final class Patterns {

	private Patterns() {
	}

	/** Matches any of the words literally, the longest first. */
	public static Pattern matchingWords(Collection<String> words) {
		return Pattern.compile(alternation(words));
	}

	/** Matches any of the words where it stands alone: not preceded or followed by a letter, digit, '_' or '$'. */
	public static Pattern matchingSeparateWords(Collection<String> words) {
		return Pattern.compile("(?<![\\w$])" + alternation(words) + "(?![\\w$])");
	}

	/** Matches the pattern between the opening and closing texts. */
	public static Pattern delimited(Pattern pattern, String open, String close) {
		return Pattern.compile(Pattern.quote(open) + "(?:" + pattern.pattern() + ")" + Pattern.quote(close));
	}

	/** Matches what any of the patterns matches. */
	public static Pattern union(Collection<Pattern> patterns) {
		StringBuilder b = new StringBuilder();
		for (Pattern p : patterns) {
			b.append(b.length() > 0 ? "|" : "").append("(?:").append(p.pattern()).append(')');
		}
		return Pattern.compile(b.toString());
	}

	private static String alternation(Collection<String> words) {
		List<String> sorted = new ArrayList<>(words);
		Collections.sort(sorted, new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				return s1.length() != s2.length() ? s2.length() - s1.length() : s1.compareTo(s2);
			}
		});
		StringBuilder b = new StringBuilder("(?:");
		for (int i = 0; i < sorted.size(); i++) {
			b.append(i > 0 ? "|" : "").append(Pattern.quote(sorted.get(i)));
		}
		return b.append(')').toString();
	}
}
