/*
 * Unchecked exception that carries only a message.
 */
package com.cyderex.ide.model.transform.webml2ifml;

public final class UnsupportedModelException extends RuntimeException {

	private static final long serialVersionUID = -1750196259871227258L;

	public UnsupportedModelException(String message) {
		super(message);
	}
}
