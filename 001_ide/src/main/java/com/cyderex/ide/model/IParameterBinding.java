/*
 * Single binding carried by a parameter flow.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IParameterBinding extends IMFElement, IWebMLElement {

	public static final String QUALIFIED_NAME = "ParameterBinding";

	/**
	 * Deprecated for this type; the typed accessor below returns the owning parameter flow.
	 */
	@Override
	@Deprecated
	public IMFElement getParentElement();

	public IParameterFlow getParentParameterFlow();

}
