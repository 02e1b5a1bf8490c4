package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Represents a generic input port definition, that is completed by a set of
 * parameters.
 * <p>
 * 
 */
public interface IGenericInputPortDefinition<E extends IGenericModuleDefinition<?>>
		extends IMFElement, IPortDefinition<E>, ISourceNavigationFlowElement, ISourceDataFlowElement,
		ISourceSuccessFlowElement {

}
