/*
 * Reads one warning preference from a dom4j element: a key attribute, the element's text as label,
 * and a severity.
 */
package com.cyderex.ide.units.core;

import org.dom4j.Element;

public class ComponentWarningPreference {

	public enum Severity {
		ERROR, WARNING, IGNORE
	}

	private final String key;

	private final String label;

	private Severity severity;

	public ComponentWarningPreference(Element elem) {
		key = elem.attributeValue("key", "");
		// The XPath "." gives the element's string value, its text content.
		label = elem.valueOf(".");
		// valueOf throws for a missing or unknown severity name, and the match is case-sensitive,
		// so WARNING is the fallback.
		try {
			severity = Severity.valueOf(elem.attributeValue("severity", ""));
		} catch (IllegalArgumentException e) {
			severity = Severity.WARNING;
		}
	}

	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	public Severity getSeverity() {
		return severity;
	}

}
