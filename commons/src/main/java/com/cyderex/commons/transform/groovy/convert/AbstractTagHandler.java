package com.cyderex.commons.transform.groovy.convert;

/**
 * A tag handler for one tag name of a prefix.
 */
public abstract class AbstractTagHandler implements TagHandler {

	private final String prefix;
	private final String name;

	protected AbstractTagHandler(String prefix, String name) {
		this.prefix = prefix;
		this.name = name;
	}

	@Override
	public String getPrefix() {
		return prefix;
	}

	@Override
	public String getName() {
		return name;
	}
}
