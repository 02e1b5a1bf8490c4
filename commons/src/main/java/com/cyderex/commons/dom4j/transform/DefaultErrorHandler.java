package com.cyderex.commons.dom4j.transform;

import org.dom4j.Node;

import com.google.common.base.Throwables;

/** Fails on an undeclared reference, and passes on the errors of handlers and listeners; extend it. */
public class DefaultErrorHandler {

	/** A node references a token that no node declares. */
	public void handleUndeclaredToken(Token token, Node referant) throws InvalidInputException {
		throw new InvalidInputException("Undeclared " + token + " referenced by " + referant);
	}

	/** A handler or listener failed. */
	public void handlerListenerError(Exception exception) {
		throw Throwables.propagate(exception);
	}
}
