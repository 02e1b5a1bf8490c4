package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.model.layout.LayoutType;

/**
 * Represents an element holding information about event layout.
 * 
 */
public interface IEventLayoutConfigurator extends IMFElement, ILayoutConfigurator {

	/**
	 * Computed at class initialization from LayoutType.EVENT, so the name is defined in one place.
	 */
	public static final String EVENT_LAYOUT_ATTRIBUTE_NAME = LayoutType.EVENT.getAttributeQName().getQualifiedName();

}
