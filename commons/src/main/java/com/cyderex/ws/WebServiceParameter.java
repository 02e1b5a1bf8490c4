/*
 * A value holder for a message parameter's id, display name and schema type; toString returns the
 * name for display.
 */
package com.cyderex.ws;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;

/** A parameter of a message, with its schema type when known. */
public class WebServiceParameter {

	private final String id;
	private final String name;
	private final XmlSchemaType type;

	public WebServiceParameter(String id, String name, XmlSchemaType type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public XmlSchemaType getType() {
		return type;
	}

	@Override
	public String toString() {
		return name;
	}
}
