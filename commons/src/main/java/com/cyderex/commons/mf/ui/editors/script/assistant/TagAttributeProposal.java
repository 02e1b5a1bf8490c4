package com.cyderex.commons.mf.ui.editors.script.assistant;

import java.util.regex.Pattern;

import org.eclipse.swt.graphics.Image;

/**
 * An attribute of a tag: its name, default value, whether it is required, and description. The text
 * inserted is name="default" unless a replacement string is set.
 */
public class TagAttributeProposal {

	private final String name;

	private final String defaultValue;

	private final boolean required;

	private final String description;

	private Image image;

	private String defaultReplacementString;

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

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public void setDefaultReplacementString(String defaultReplacementString) {
		this.defaultReplacementString = defaultReplacementString;
	}

	/** The text inserted for the attribute. */
	public String getReplacementString() {
		return defaultReplacementString != null ? defaultReplacementString : name + "=\"" + defaultValue + "\"";
	}

	/**
	 * Whether the attribute is already written in the partition (the text of the tag being edited):
	 * its name as a whole word followed by '=', a blank or the end of the tag.
	 */
	public boolean alreadyDeclared(String partition) {
		if (partition == null || name == null || name.isEmpty()) {
			return false;
		}
		return Pattern.compile("(?<![\\w:.-])" + Pattern.quote(name) + "(\\s*=|\\s|/?>|$)").matcher(partition).find();
	}

	@Override
	public String toString() {
		return name + "=\"" + defaultValue + "\"";
	}
}
