package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Represents a generic element defined as reusable.
 * 
 */
public interface IGenericDefinitionElement extends IMFElement, IWebMLElement {

}
