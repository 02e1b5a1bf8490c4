package com.cyderex.ide.derivation.internal.parser;

/**
 * A derivation query that does not follow the OQL grammar or names model elements that do not fit
 * together.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}
}
