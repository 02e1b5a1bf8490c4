package com.cyderex.commons.mf;

/**
 * A change of an element that the model does not allow (e.g. an element owned by another
 * project).
 */
public class ModelAccessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ModelAccessException(String message) {
		super(message);
	}

	public ModelAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
