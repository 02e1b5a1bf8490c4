/*
 * Reference to a port definition, whose parent is a module definition reference of type P.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IPortDefinitionReference<E extends IPortDefinition<?>, P extends IGenericModuleDefinitionReference<? extends IGenericModuleDefinition<?>>>
		extends IMFElement, IGenericDefinitionReference<E> {

	public P getParentGenericModuleDefinitionReference();
}
