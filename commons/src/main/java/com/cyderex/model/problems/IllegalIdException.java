package com.cyderex.model.problems;

/**
 * An id that no element of the model has.
 */
public class IllegalIdException extends MalformedModelException {

	private static final long serialVersionUID = 1L;

	private final String id;

	public IllegalIdException(String id) {
		super("No element with id '" + id + "'");
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
