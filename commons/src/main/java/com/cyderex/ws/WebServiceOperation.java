package com.cyderex.ws;

/**
 * An operation of a service. Its id is what a model stores to designate it; it stays the same
 * each time the description is read.
 */
public abstract class WebServiceOperation {

	private final String id;
	private final String name;

	protected WebServiceOperation(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** The request; null when the operation takes none. */
	public abstract WebServiceMessage getInputMessage();

	/** The response; null when the operation returns none. */
	public abstract WebServiceMessage getOutputMessage();

	@Override
	public String toString() {
		return name;
	}
}
