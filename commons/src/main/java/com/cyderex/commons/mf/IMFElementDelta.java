package com.cyderex.commons.mf;

import java.util.Set;

/**
 * What happened to one element during an operation session.
 */
public interface IMFElementDelta {

	int ADDED = 1;
	int REMOVED = 16;
	int ATTRIBUTE_CHANGED = 256;
	int TEXT_CHANGED = 512;

	IMFElement getElement();

	IMFRootElement getRootElement();

	/** The kinds of change, or'ed. */
	int getKinds();

	/** The parent the element had before it was removed. */
	IMFElement getOldParentElement();

	boolean isAttributeChanged(String name);

	Set<String> getChangedAttributeNames();

	/** The value the attribute had before the first change of the session. */
	String getOldAttributeValue(String name);
}
