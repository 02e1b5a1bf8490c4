package com.cyderex.commons.dom4j.transform;

import org.dom4j.Node;

import com.cyderex.commons.eclipse.core.runtime.Logs;

/**
 * Fails on an undeclared reference; logs the errors of handlers and listeners, and the
 * transformation goes on without what failed. Extend it (e.g. to let a cancellation through).
 */
public class DefaultErrorHandler {

	/** A node references a token that no node declares. */
	public void handleUndeclaredToken(Token token, Node referant) throws InvalidInputException {
		throw new InvalidInputException("Undeclared " + token + " referenced by " + referant);
	}

	/** A node handler or a listener failed. */
	public void handlerListenerError(Exception exception) {
		Logs.logError(exception, "Transformation handler or listener failed", null);
	}
}
