package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Implemented by the {@link com.cyderex.rtx.model.SubPage read-only model} of the
 * <code>&lt;layout:SubPage></code> <em>IFML Concept</em>.
 * <p>
 * It is a container element, allowing the designer to describe an embedded <em>Page</em> as a set of {@link IUnit
 * IFML Elements} that are distributed on a set of risigned {@link IGridCell empty cells}.
 * 
 *
 */
public interface ISubPage extends IMFElement, IWebMLElement, IGridContainer,
		ILayoutInteractor<IPage>, IGridVisibilityConditionConfigurator,
		ICellVisibilityConditionConfigurator, IAttributeVisibilityConditionConfigurator,
		IFieldVisibilityConditionConfigurator, IEventVisibilityConditionConfigurator {

	/**
	 * The fully qualified (with a namespace prefix) name of the <code>&lt;layout:SubPage></code>
	 * <em>IFML Concept</em>.
	 */
	public static final String QUALIFIED_NAME = "layout:SubPage";
	/**
	 * The name of the XML Attribute in {@link #QUALIFIED_NAME the <code>&lt;layout:SubPage></code> <em>IFML Concept</em>}
	 * used to store the ID of an {@link IPage}.
	 * 
	 */
	public static final String PAGE_ID_ATTRIBUTE_NAME = "pageId";
}
