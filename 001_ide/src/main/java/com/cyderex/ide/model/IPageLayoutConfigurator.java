/*
 * Layout configurator for pages, naming the attributes that hold the page layout and the linked
 * resource order.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.model.layout.LayoutType;

public interface IPageLayoutConfigurator extends IMFElement,
		ILayoutConfigurator {

	/**
	 * Taken from the page layout type's qualified attribute name, not written as a literal.
	 */
	public static final String PAGE_LAYOUT_ATTRIBUTE_NAME = LayoutType.PAGE
			.getAttributeQName().getQualifiedName();

	public static final String LINKED_RESOURCE_ORDER_ATTRIBUTE_NAME = "linkedResourceOrder";

}
