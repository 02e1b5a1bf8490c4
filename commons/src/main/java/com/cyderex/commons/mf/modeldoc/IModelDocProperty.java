package com.cyderex.commons.mf.modeldoc;

/**
 * A property listed in the documentation of an element.
 */
public interface IModelDocProperty {

	/** How id references in the property value are shown. */
	enum IdRefType {
		NONE, NAME, FULL_PATH
	}

	String getLabel();
}
