package com.cyderex.model.layout;

/**
 * The kinds of layout condition: showing an element, or disabling it.
 */
public enum ConditionType {
	VISIBILITY("Visibility"), DISABLE("Disable");

	private final String suffix;

	private ConditionType(String suffix) {
		this.suffix = suffix;
	}

	/** The part of the condition attribute and element names naming the kind, e.g. "Visibility". */
	public String getSuffix() {
		return suffix;
	}
}
