package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Represents a generic output port definition, that is completed by a set of
 * parameters.
 * <p>
 * 
 */
public interface IGenericOutputPortDefinition<E extends IGenericModuleDefinition<?>>
		extends IMFElement, IPortDefinition<E> {

}
