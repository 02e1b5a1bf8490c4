package com.cyderex.ide.core.mobile;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.dom4j.Element;

/**
 * Checked exception reporting a data service id that a client element maps to but that cannot be
 * found.
 */
public final class MissingDataServiceElementException extends Exception {

	MissingDataServiceElementException(final Element clientElement, final String missingId) {
		super(new StringBuilder("Missing Data Service element ('").append(missingId).append("') mapped by '").append(clientElement.attributeValue("name")).append("'").toString());
		// Keeps the client element's id, which must be non-empty; otherwise
		// IllegalArgumentException is thrown after the message is built.
		this.elementId = clientElement.attributeValue("id");
		Preconditions.checkArgument(!Strings.isNullOrEmpty(this.elementId));
	}

	public final String elementId;

	private static final long serialVersionUID = 4101078225105792935L;
}
