package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Represents an element holding information about conditional layout.
 * 
 */
public interface IGridVisibilityConditionConfigurator extends IMFElement, IVisibilityConditionConfigurator {

	/**
	 * Grids get only a visibility condition. No disable condition is defined here.
	 */
	public static final String GRID_VISIBILITY_CONDITION_ATTRIBUTE_NAME = "layout:gridVisibilityCondition";

}
