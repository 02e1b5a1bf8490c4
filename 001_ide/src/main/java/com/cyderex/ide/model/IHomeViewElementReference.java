package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Represents the reference of an external entry point to a module.
 * 
 */
public interface IHomeViewElementReference extends IMFElement, IWebMLElement {

	/**
	 * Name of the attribute marking the module's home entry element.
	 */
	public static final String HOME_ATTRIBUTE_NAME = "home";

	IHomeViewElement getHomeViewElement();

}
