package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Represents a generic interface for all elements that can be parents of
 * modularization elements.
 * 
 */
public interface IGenericModularizationElementContainer extends IMFElement, IWebMLElement {

}
