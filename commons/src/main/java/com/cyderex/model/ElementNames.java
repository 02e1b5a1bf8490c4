/*
 * Holds the qualified names of model elements that live in a namespace: two database-mapping
 * elements under the mapping namespace and the layout elements under the layout namespace.
 * MElements.isNamed only matches elements without a namespace, so elements like these are matched
 * by comparing an element's QName with one of these constants instead. The private constructor
 * keeps the class a mere holder of constants.
 */
package com.cyderex.model;

import org.dom4j.QName;

/**
 * Qualified names of the namespaced model elements.
 */
public final class ElementNames {

	/**
	 * Database and JoinColumn share the mapping namespace; every other constant below uses the
	 * layout namespace.
	 */
	public static final QName DB_DATABASE = QName.get("Database", Constants.MAPPING_NS);

	public static final QName DB_JOIN_COLUMN = QName.get("JoinColumn", Constants.MAPPING_NS);

	public static final QName LAYOUT_PARAMETER = QName.get("LayoutParameter", Constants.LAYOUT_NS);

	public static final QName LAYOUT_COMPONENT_CONFIGURATION = QName.get("ComponentConfiguration", Constants.LAYOUT_NS);

	public static final QName LAYOUT_GRID = QName.get("Grid", Constants.LAYOUT_NS);

	public static final QName LAYOUT_ROW = QName.get("Row", Constants.LAYOUT_NS);

	public static final QName LAYOUT_CELL = QName.get("Cell", Constants.LAYOUT_NS);

	public static final QName LAYOUT_CUSTOM_LOCATION = QName.get("CustomLocation", Constants.LAYOUT_NS);

	public static final QName LAYOUT_SUB_PAGE = QName.get("SubPage", Constants.LAYOUT_NS);

	public static final QName LAYOUT_MODULE = QName.get("Module", Constants.LAYOUT_NS);

	public static final QName LAYOUT_COMPONENT = QName.get("Component", Constants.LAYOUT_NS);

	public static final QName LAYOUT_ATTRIBUTE = QName.get("Attribute", Constants.LAYOUT_NS);

	public static final QName LAYOUT_FIELD = QName.get("Field", Constants.LAYOUT_NS);

	public static final QName LAYOUT_EVENT = QName.get("Event", Constants.LAYOUT_NS);

	public static final QName LAYOUT_FRAGMENT = QName.get("Fragment", Constants.LAYOUT_NS);

	private ElementNames() {
	}
}
