package com.cyderex.generator.contributors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A problem a detector found in a model: where (an XPath on the project document), in which
 * category, with messages, a key naming its kind and the resolutions offered.
 */
public class Warning {

	/** A fix: a resolution generator class changing an attribute to a value (null clears it). */
	public static class Resolution {
		public final String generator;
		public final String attribute;
		public final String value;
		public final String label;

		public Resolution(String generator, String attribute, String value, String label) {
			this.generator = generator;
			this.attribute = attribute;
			this.value = value;
			this.label = label;
		}
	}

	private final boolean error;
	private final String xpath;
	private final String category;
	private final String elementLabel;
	private final List<String> messages = new ArrayList<String>();
	private final List<Resolution> resolutions = new ArrayList<Resolution>();
	private String key;

	/**
	 * @param error whether the element is wrong (true) or something is missing around it (false)
	 */
	public Warning(boolean error, String xpath, String category, String elementLabel) {
		this.error = error;
		this.xpath = xpath;
		this.category = category;
		this.elementLabel = elementLabel;
	}

	public boolean isError() {
		return error;
	}

	public String getXPath() {
		return xpath;
	}

	public String getCategory() {
		return category;
	}

	public String getElementLabel() {
		return elementLabel;
	}

	public void addMessage(String message) {
		messages.add(message);
	}

	public List<String> getMessages() {
		return Collections.unmodifiableList(messages);
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void addResolution(String generator, String attribute, String value, String label) {
		resolutions.add(new Resolution(generator, attribute, value, label));
	}

	public List<Resolution> getResolutions() {
		return Collections.unmodifiableList(resolutions);
	}

	@Override
	public String toString() {
		return elementLabel + ": " + messages;
	}
}
