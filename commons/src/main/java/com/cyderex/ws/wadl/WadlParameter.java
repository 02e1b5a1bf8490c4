/*
 * Adds to the generic typed parameter the WADL style, which says where the value travels, plus the
 * required and repeating flags of the param declaration.
 */
package com.cyderex.ws.wadl;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.ws.WebServiceParameter;

/** A URL template, query, matrix or header parameter of a WADL request or response. */
public class WadlParameter extends WebServiceParameter {

	private final ParameterStyle style;
	private final boolean required;
	/**
	 * When set, the param may be given more than once, so its value may be a list rather than a
	 * single item.
	 */
	private final boolean repeating;

	public WadlParameter(String id, String name, XmlSchemaType type, ParameterStyle style, boolean required, boolean repeating) {
		super(id, name, type);
		this.style = style;
		this.required = required;
		this.repeating = repeating;
	}

	public ParameterStyle getStyle() {
		return style;
	}

	public boolean isRequired() {
		return required;
	}

	public boolean isRepeating() {
		return repeating;
	}
}
