package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * Represents the element potentially owning a grid.
 * 
 */
public interface IGridContainer extends IMFElement, IWebMLElement {
	
	/**
	 * A container may own no grid. hasGrid() reports that case.
	 */
	boolean hasGrid();
	
	IGrid getGrid();
	
	List<IGrid> getGridList();
}
