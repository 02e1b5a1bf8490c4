package com.cyderex.commons.base;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

/** String helpers; null-safe like commons-lang, whose rules they follow. */
public final class Strings2 {

	private Strings2() {
	}

	/** Whether the string is null, empty or only whitespace. */
	public static boolean isBlank(String s) {
		return StringUtils.isBlank(s);
	}

	/** The string, or the default when it is null or empty. */
	public static String defaultIfEmpty(String s, String defaultString) {
		return s == null || s.isEmpty() ? defaultString : s;
	}

	public static String capitalize(String s) {
		return StringUtils.capitalize(s);
	}

	public static String uncapitalize(String s) {
		return StringUtils.uncapitalize(s);
	}

	public static String deleteWhitespace(String s) {
		return StringUtils.deleteWhitespace(s);
	}

	/** The part after the last separator; "" when the separator is not found. */
	public static String substringAfterLast(String s, String separator) {
		return StringUtils.substringAfterLast(s, separator);
	}

	/** The part before the last separator; the whole string when the separator is not found. */
	public static String substringBeforeLast(String s, String separator) {
		return StringUtils.substringBeforeLast(s, separator);
	}

	/** Splits a camel-case word into space-separated words, keeping their case: "firstName" gives "first Name". */
	public static String camelCaseToPhrase(String s) {
		if (s == null) {
			return null;
		}
		return StringUtils.join(WordFormat.splitCamel(s), ' ');
	}

	/** Wraps the text at the given line length; long words are split only when wrapLongWords is set. */
	public static String wrap(String s, int wrapLength, boolean wrapLongWords) {
		return WordUtils.wrap(s, wrapLength, null, wrapLongWords);
	}

	public static String escapeXml(String s) {
		return StringEscapeUtils.escapeXml(s);
	}

	public static String unescapeXml(String s) {
		return StringEscapeUtils.unescapeXml(s);
	}
}
