/*
 * Layout configurator for screens.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.model.layout.LayoutType;

public interface IScreenLayoutConfigurator extends IMFElement,
		ILayoutConfigurator {

	/**
	 * Taken from the screen layout type's qualified attribute name rather than a literal.
	 */
	public static final String SCREEN_LAYOUT_ATTRIBUTE_NAME = LayoutType.SCREEN
			.getAttributeQName().getQualifiedName();

}
