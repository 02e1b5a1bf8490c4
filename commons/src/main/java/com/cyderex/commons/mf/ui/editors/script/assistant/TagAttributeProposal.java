package com.cyderex.commons.mf.ui.editors.script.assistant;

/**
 * An attribute of a tag: its name, default value, whether it is required, and description.
 */
public class TagAttributeProposal {

	private final String name;

	private final String defaultValue;

	private final boolean required;

	private final String description;

	public TagAttributeProposal(String name, String defaultValue, boolean required, String description) {
		this.name = name;
		this.defaultValue = defaultValue == null ? "" : defaultValue;
		this.required = required;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public boolean isRequired() {
		return required;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return name + "=\"" + defaultValue + "\"";
	}
}
