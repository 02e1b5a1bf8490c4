package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.model.layout.LayoutType;

/**
 * Represents an element holding information about field layout.
 * 
 */
public interface IFieldLayoutConfigurator extends IMFElement, ILayoutConfigurator {

	/**
	 * Computed at class initialization from LayoutType.FIELD, so the name is defined in one place.
	 */
	public static final String FIELD_LAYOUT_ATTRIBUTE_NAME = LayoutType.FIELD.getAttributeQName().getQualifiedName();

}
