/*
 * Property model element with no members beyond its qualified name.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IProperty extends IMFElement, IWebMLElement {

	public static final String QUALIFIED_NAME = "Property";
}
