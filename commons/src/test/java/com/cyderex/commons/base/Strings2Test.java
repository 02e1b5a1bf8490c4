/*
 * Checks the string helpers: splitting at the last separator, StringReplacer filling in only the
 * variables it knows, and writing enum constants and words in several formats, with an annotation
 * able to fix a constant's text.
 */
package com.cyderex.commons.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.cyderex.commons.base.annotations.WordFormatText;

public class Strings2Test {

	enum Attribute {
		/**
		 * The annotation gives APP_NAME a fixed PHRASE text; OUTPUT_PATH has none, so every format
		 * is derived from the constant name.
		 */
		OUTPUT_PATH, @WordFormatText(format = WordFormat.PHRASE, value = "App Name") APP_NAME
	}

	@Test
	public void splitsAtTheLastSeparator() {
		// "u1/p2" gives unit "u1" and parameter "p2"; without a separator the part after is empty
		// and the part before is the whole string, which callers fall back on.
		assertEquals("p2", Strings2.substringAfterLast("a/u1/p2", "/"));
		assertEquals("a/u1", Strings2.substringBeforeLast("a/u1/p2", "/"));
		assertEquals("", Strings2.substringAfterLast("p2", "/"));
		assertEquals("shop", Strings2.substringBeforeLast("shop", "."));
		// With no separator the part after is empty, so defaultIfEmpty falls back to the given
		// name.
		assertEquals("name", Strings2.defaultIfEmpty(Strings2.substringAfterLast("name", "/"), "name"));
	}

	@Test
	public void replacesKnownVariablesOnly() {
		// The value's "$1" is inserted as written rather than read as a group reference, and
		// ${other}, which has no value, is left in place.
		String url = StringReplacer.withDefaultDelimiters().var("serial", "A$1").replace("x?s=${serial}&o=${other}");
		assertEquals("x?s=A$1&o=${other}", url);
	}

	@Test
	public void writesEnumConstantsInEachFormat() {
		// PHRASE capitalizes only the first word and CAPITALIZED_WORDS every word, while
		// LOWER_CAMEL joins the words.
		assertEquals("Output path", Enums2.toString(Attribute.OUTPUT_PATH, WordFormat.PHRASE));
		assertEquals("Output Path", Enums2.toString(Attribute.OUTPUT_PATH, WordFormat.CAPITALIZED_WORDS));
		assertEquals("outputPath", Enums2.toString(Attribute.OUTPUT_PATH, WordFormat.LOWER_CAMEL));
		assertEquals("App Name", Enums2.toString(Attribute.APP_NAME, WordFormat.PHRASE));
		// The annotated text applies to PHRASE only; LOWER_HYPHEN is still derived from the
		// constant name.
		assertEquals("app-name", Enums2.toString(Attribute.APP_NAME, WordFormat.LOWER_HYPHEN));
		assertEquals("Edit Status", WordFormat.UPPER_CAMEL.to(WordFormat.CAPITALIZED_WORDS, "EditStatus"));
		assertEquals("PUBLIC_USER", WordFormat.LOWER_CAMEL.to(WordFormat.UPPER_UNDERSCORE, "publicUser"));
	}
}
