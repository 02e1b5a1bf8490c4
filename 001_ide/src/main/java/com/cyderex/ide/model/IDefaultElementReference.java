package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Represents reference of a default element in a given container.
 * 
 */
public interface IDefaultElementReference extends IMFElement, IWebMLElement {

	/**
	 * Name of the attribute that marks the container's default element.
	 */
	public static final String DEFAULT_ATTRIBUTE_NAME = "default";

	IDefaultElement getDefaultElement();

}
