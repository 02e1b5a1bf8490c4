package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Represents a generic port definition, completed by a set of parameters.
 * <p>
 * 
 */
public interface IGenericPortDefinition extends IMFElement, IGenericDefinitionElement, IChainComponent {

}
