/*
 * One key-value pair of the application's properties; ApplicationPropertiesMessage carries a list
 * of them. Both strings are kept as given.
 */
package com.cyderex.debug.protocol;

/** An application property. */
public class PropertyPart extends AbstractDebugPart {

	private static final long serialVersionUID = 1L;

	private final String key;
	private final String value;

	public PropertyPart(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
