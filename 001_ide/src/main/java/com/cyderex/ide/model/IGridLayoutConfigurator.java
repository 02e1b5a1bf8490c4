package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.model.layout.LayoutType;

/**
 * Represents an element holding information about grid layout.
 * 
 */
public interface IGridLayoutConfigurator extends IMFElement, ILayoutConfigurator {

	/**
	 * Computed at class initialization from LayoutType.GRID, so the name is defined in one place.
	 */
	public static final String GRID_LAYOUT_ATTRIBUTE_NAME = LayoutType.GRID.getAttributeQName().getQualifiedName();

}
