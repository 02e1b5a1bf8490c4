package com.cyderex.model.query.layout;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * The layout manager in effect on an element and the parameter values it is given.
 */
public class LayoutManagerInfo {

	private final String name;
	private final Map<String, String> parameters;

	public LayoutManagerInfo(String name, Map<String, String> parameters) {
		this.name = name;
		this.parameters = ImmutableMap.copyOf(parameters);
	}

	public String getName() {
		return name;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}
}
