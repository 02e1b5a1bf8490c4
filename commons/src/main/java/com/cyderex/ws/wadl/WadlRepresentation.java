/*
 * One body form a WADL message may take: its media type, an optional schema element, and the body
 * parameters added to it. WadlMessage picks a representation by this media type.
 */
package com.cyderex.ws.wadl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

public class WadlRepresentation {

	private final String mediaType;
	private final QName element;
	private final List<BodyParameter> parameters = new ArrayList<BodyParameter>();

	public WadlRepresentation(String mediaType, QName element) {
		this.mediaType = mediaType;
		this.element = element;
	}

	public String getMediaType() {
		return mediaType;
	}

	/** The schema element of the body; null when none is declared. */
	public QName getElement() {
		return element;
	}

	/**
	 * Read-only view; parameters go in only through addParameter, which keeps insertion order and
	 * accepts duplicates.
	 */
	public List<BodyParameter> getParameters() {
		return Collections.unmodifiableList(parameters);
	}

	public void addParameter(BodyParameter parameter) {
		parameters.add(parameter);
	}
}
