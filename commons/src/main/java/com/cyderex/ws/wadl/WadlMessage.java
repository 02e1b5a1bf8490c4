package com.cyderex.ws.wadl;

import com.cyderex.ws.ContentType;
import com.cyderex.ws.WebServiceMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A WADL request or response: params plus the representations its body may take. */
public abstract class WadlMessage extends WebServiceMessage {

	private final List<WadlRepresentation> representations = new ArrayList<WadlRepresentation>();

	public List<WadlRepresentation> getRepresentations() {
		return Collections.unmodifiableList(representations);
	}

	public void addRepresentation(WadlRepresentation representation) {
		representations.add(representation);
	}

	/** The first representation of that content type, or null. */
	public WadlRepresentation getRepresentationByContentType(ContentType contentType) {
		for (WadlRepresentation representation : representations) {
			if (ContentType.get(representation.getMediaType()) == contentType) {
				return representation;
			}
		}
		return null;
	}
}
