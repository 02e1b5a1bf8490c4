package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * Represents a page component container element, based on a grid, which elements
 * plays the role of component container for page components.
 * <p>
 * 
 */
public interface IGrid extends IMFElement, IWebMLElement, ILayoutItem, ILayoutStructure, IComponentConfigurationHolder, 
		IGridVisibilityConditionConfigurator, ICellVisibilityConditionConfigurator, IAttributeVisibilityConditionConfigurator, IFieldVisibilityConditionConfigurator, IEventVisibilityConditionConfigurator,
		ICellLayoutConfigurator, IGridLayoutConfigurator, IFrameLayoutConfigurator, IAttributeLayoutConfigurator, IFieldLayoutConfigurator, IEventLayoutConfigurator {

	/**
	 * Qualified with the layout: prefix, like the visibility and disable condition attribute
	 * names.
	 */
	public static final String QUALIFIED_NAME = "layout:Grid";

	/**
	 * hasRows() reports whether rows exist. getRowList() returns the rows themselves.
	 */
	boolean hasRows();

	List<IRow> getRowList();

}
