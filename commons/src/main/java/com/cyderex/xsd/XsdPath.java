package com.cyderex.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The schema objects met along a mapping path, from the first segment to the last.
 */
public class XsdPath extends ArrayList<XmlSchemaObject> {

	private static final long serialVersionUID = 1L;

	/** The object the last segment names; null for an empty path. */
	public final XmlSchemaObject lastSegment;

	public XsdPath(List<XmlSchemaObject> segments) {
		super(segments);
		this.lastSegment = segments.isEmpty() ? null : segments.get(segments.size() - 1);
	}
}
