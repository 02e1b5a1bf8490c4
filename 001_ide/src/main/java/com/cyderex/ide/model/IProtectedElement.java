/*
 * Entrance element carrying a protected attribute, queried through isProtected.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IProtectedElement extends IMFElement, IEntranceElement {

	public static final String PROTECTED_ATTRIBUTE_NAME = "protected";

	public boolean isProtected();

}
