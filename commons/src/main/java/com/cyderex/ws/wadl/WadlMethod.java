/*
 * Holds one WADL method: its HTTP verb, its path, and its request and response. The overridden
 * getters narrow the base operation's messages to WADL types, so callers reach params and
 * representations without casting.
 */
package com.cyderex.ws.wadl;

import com.cyderex.ws.WebServiceOperation;

public class WadlMethod extends WebServiceOperation {

	private final String httpMethod;
	private final String path;
	private final WadlRequest inputMessage;
	private final WadlResponse outputMessage;

	public WadlMethod(String id, String name, String httpMethod, String path, WadlRequest inputMessage, WadlResponse outputMessage) {
		super(id, name);
		this.httpMethod = httpMethod;
		this.path = path;
		this.inputMessage = inputMessage;
		this.outputMessage = outputMessage;
	}

	/** GET, POST, PUT, DELETE … */
	public String getHttpMethod() {
		return httpMethod;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Returns the same object as the base getter, only with the narrower WadlRequest type.
	 */
	@Override
	public WadlRequest getInputMessage() {
		return inputMessage;
	}

	@Override
	public WadlResponse getOutputMessage() {
		return outputMessage;
	}
}
