package com.cyderex.ide.core.enterprise;

import javax.annotation.Nonnull;

import org.dom4j.Element;

/**
 * The Boolean result lets an implementation answer null as well as true or false.
 */
public
interface IElementsVisibilityProvider {
	
	/**
	 * Tells whether an element can be made visible to other sub projects of the enterprise.
	 * @param element
	 * @param forced 
	 * @param natureIds
	 */
	Boolean canMakeVisibleTo(
			@Nonnull Element element, boolean forced, String... natureIds); 
}
