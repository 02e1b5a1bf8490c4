package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * The interface represents the set of attributes associated to a foreign key.
 * <p>
 * The element is qualified with the temporary "temp:" prefix.
 * 
 */
public interface IForeignKey extends IMFElement, IWebMLElement {

	/**
	 * Qualified name includes the temp: prefix, and lookups must use it.
	 */
	public static final String QUALIFIED_NAME = "temp:ForeignKey";

}
