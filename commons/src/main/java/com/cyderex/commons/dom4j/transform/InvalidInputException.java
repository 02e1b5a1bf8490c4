package com.cyderex.commons.dom4j.transform;

/** The documents to transform are inconsistent (e.g. they reference an undeclared token). */
public class InvalidInputException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidInputException(String message) {
		super(message);
	}

	public InvalidInputException(String message, Throwable cause) {
		super(message, cause);
	}
}
