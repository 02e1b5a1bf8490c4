/*
 * The server's reply with the application's properties, as a list of key-value parts; the list is
 * kept as given.
 */
package com.cyderex.debug.protocol;

import java.util.List;

/** Server: the application properties (key, value). */
public class ApplicationPropertiesMessage extends AbstractDebugMessage {

	private static final long serialVersionUID = 1L;

	private final List<PropertyPart> properties;

	public ApplicationPropertiesMessage(List<PropertyPart> properties) {
		this.properties = properties;
	}

	public List<PropertyPart> getProperties() {
		return properties;
	}
}
