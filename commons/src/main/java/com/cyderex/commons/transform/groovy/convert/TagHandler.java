package com.cyderex.commons.transform.groovy.convert;

import java.util.Map;
import java.util.Set;

/**
 * Tells the converter how to read the attributes of one template tag.
 */
public interface TagHandler {

	/** How an attribute value is written. */
	enum AttributeType {
		/** Plain text (with ${...} expressions). */
		LITERAL,
		/** A Groovy expression. */
		GROOVY_CODE
	}

	String getPrefix();

	String getName();

	AttributeType getAttributeType(String attributeName);

	/** The variables that the tag declares for its body, given its attributes. */
	Set<String> getBodyDeclaredVariables(Map<String, String> attributes);
}
