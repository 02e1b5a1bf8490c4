package com.cyderex.commons.mf;

/**
 * Checked failure of the model framework (loading, converting, saving a model).
 */
public class MFException extends Exception {

	private static final long serialVersionUID = 1L;

	public MFException() {
		super();
	}

	public MFException(String message) {
		super(message);
	}

	public MFException(Throwable cause) {
		super(cause);
	}

	public MFException(String message, Throwable cause) {
		super(message, cause);
	}
}
