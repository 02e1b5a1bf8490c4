package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Represents a generic element referencing a definition element.
 * 
 */
public interface IGenericDefinitionReference<E extends IGenericDefinitionElement>
		extends IMFElement, IWebMLElement {

	public static final String DEFINITION_ATTRIBUTE_NAME = "definition";

	/**
	 * Raw id from the definition attribute. getDefinition() returns the element typed as E.
	 */
	String getDefinitionIdRef();

	E getDefinition();

}
