package com.cyderex.ide.derivation;

/**
 * Raised when a derivation query cannot be expanded, parsed or turned into SQL. The parser's
 * error, when there is one, is the cause.
 */
public class DerivationException extends Exception {

	private static final long serialVersionUID = 1L;

	public DerivationException(String message) {
		super(message);
	}

	public DerivationException(Throwable cause) {
		super(cause);
	}

	public DerivationException(String message, Throwable cause) {
		super(message, cause);
	}
}
