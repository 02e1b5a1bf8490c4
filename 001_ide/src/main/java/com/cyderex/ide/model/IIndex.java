package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * The interface represents an index of a given table or entity in the database.
 * 
 */
public interface IIndex extends IMFElement, IWebMLElement {

	/**
	 * Qualified with temp: like ForeignKey, so lookups must use the prefixed name.
	 */
	public static final String QUALIFIED_NAME = "temp:Index";

}
