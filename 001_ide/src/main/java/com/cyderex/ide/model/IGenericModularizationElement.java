package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Represents a generic element that can be associated to modularization
 * information.
 * 
 */
public interface IGenericModularizationElement extends IMFElement, IWebMLElement {

}
