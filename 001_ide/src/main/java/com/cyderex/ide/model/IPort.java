/*
 * Module port typed by its port definition, placed in a boundary elements container and referring
 * to that definition through its module.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IPort<E extends IModulePortDefinition<?>> extends IMFElement,
		IGenericPort, IBoundaryElement, IInteractionFlowElement,
		IPortDefinitionReference<E, IModule> {

	public IModule getParentModule();

	@Override
	public IBoundaryElementsContainer getParentBoundaryElementsContainer();
}
