/*
 * Converts identifiers between naming styles by splitting the text into a word list with this
 * format's rules, then joining that list with the target format's rules; the list is all that
 * passes between the two steps. Underscore and hyphen formats lower-case every word on split,
 * camel formats lower-case all but acronyms, and the three spaced formats split on whitespace and
 * keep case.
 */
package com.cyderex.commons.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * How a sequence of words is written: "APP_NAME", "appName", "AppName", "app-name", "App name"
 * (PHRASE), "App Name" (CAPITALIZED_WORDS), "app name" (UNCAPITALIZED_WORDS).
 */
public enum WordFormat {
	UPPER_UNDERSCORE, LOWER_UNDERSCORE, LOWER_HYPHEN, LOWER_CAMEL, UPPER_CAMEL, PHRASE, CAPITALIZED_WORDS, UNCAPITALIZED_WORDS;

	/** Converts the text, written in this format, to the target format. */
	public String to(WordFormat target, String text) {
		if (text == null) {
			return null;
		}
		return target.join(split(text));
	}

	List<String> split(String text) {
		List<String> words = new ArrayList<>();
		switch (this) {
		case UPPER_UNDERSCORE:
		case LOWER_UNDERSCORE:
			// Runs of separators and a leading one yield no words: "__APP__NAME" gives app and
			// name.
			for (String w : text.split("_+")) {
				if (!w.isEmpty()) {
					words.add(w.toLowerCase());
				}
			}
			break;
		case LOWER_HYPHEN:
			for (String w : text.split("-+")) {
				if (!w.isEmpty()) {
					words.add(w.toLowerCase());
				}
			}
			break;
		case LOWER_CAMEL:
		case UPPER_CAMEL:
			for (String w : splitCamel(text)) {
				words.add(isAcronym(w) ? w : w.toLowerCase());
			}
			break;
		default:
			// Covers PHRASE and both spaced formats; StringUtils.split with no separator splits on
			// whitespace.
			words.addAll(Arrays.asList(StringUtils.split(text)));
			break;
		}
		return words;
	}

	String join(List<String> words) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < words.size(); i++) {
			String w = words.get(i);
			switch (this) {
			case UPPER_UNDERSCORE:
				b.append(i > 0 ? "_" : "").append(w.toUpperCase());
				break;
			case LOWER_UNDERSCORE:
				b.append(i > 0 ? "_" : "").append(w.toLowerCase());
				break;
			case LOWER_HYPHEN:
				b.append(i > 0 ? "-" : "").append(w.toLowerCase());
				break;
			case LOWER_CAMEL:
				// The first word is lower-cased even when it is an acronym: URL and path give
				// "urlPath".
				b.append(i == 0 ? w.toLowerCase() : StringUtils.capitalize(isAcronym(w) ? w : w.toLowerCase()));
				break;
			case UPPER_CAMEL:
				b.append(StringUtils.capitalize(isAcronym(w) ? w : w.toLowerCase()));
				break;
			case PHRASE:
				// PHRASE capitalizes only the first word and leaves the others as they were split.
				b.append(i > 0 ? " " : "").append(i == 0 ? StringUtils.capitalize(w) : w);
				break;
			case CAPITALIZED_WORDS:
				b.append(i > 0 ? " " : "").append(StringUtils.capitalize(w));
				break;
			case UNCAPITALIZED_WORDS:
				b.append(i > 0 ? " " : "").append(isAcronym(w) ? w : StringUtils.uncapitalize(w));
				break;
			}
		}
		return b.toString();
	}

	private static boolean isAcronym(String w) {
		// Needs two or more characters, all upper case, with at least one letter: "URL" counts,
		// while "A" and "42" do not.
		return w.length() > 1 && w.equals(w.toUpperCase()) && !w.equals(w.toLowerCase());
	}

	/** Splits at case changes, keeping acronyms whole: "parseURLPath" gives parse, URL, Path. */
	static List<String> splitCamel(String text) {
		List<String> words = new ArrayList<>();
		for (String w : StringUtils.splitByCharacterTypeCamelCase(text)) {
			// splitByCharacterTypeCamelCase returns separators such as "_" and "-" as their own
			// tokens; these are dropped.
			if (!StringUtils.isBlank(w) && !"_".equals(w) && !"-".equals(w)) {
				words.add(w);
			}
		}
		return words;
	}
}
