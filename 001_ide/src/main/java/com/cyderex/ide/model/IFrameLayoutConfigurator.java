package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.model.layout.LayoutType;

/**
 * Represents an element holding information about frame layout.
 * 
 */
public interface IFrameLayoutConfigurator extends IMFElement, ILayoutConfigurator {

	/**
	 * Computed at class initialization from LayoutType.FRAME, so the name is defined in one place.
	 */
	public static final String FRAME_LAYOUT_ATTRIBUTE_NAME = LayoutType.FRAME.getAttributeQName().getQualifiedName();

}
