/*
 * Referenced-project element that adds only a qualified name constant.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IReferencedProject extends IMFElement, IWebMLElement {

	public static final String QUALIFIED_NAME = "ReferencedProject";
}
