package com.cyderex.commons.mf;

/**
 * A category of the properties shown for an element.
 */
public interface IPropertyGroup {

	String getId();

	String getLabel();

	/** The group's name as shown: its label. */
	default String getName() {
		return getLabel();
	}
}
