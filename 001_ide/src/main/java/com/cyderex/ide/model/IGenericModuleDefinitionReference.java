package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Generic element referencing a module definition.
 * 
 */
public interface IGenericModuleDefinitionReference<E extends IGenericModuleDefinition<?>>
		extends IMFElement, IGenericDefinitionReference<E>, IBoundaryElementsContainer, IProtectedElement, ISecureElement,
		IPageComponent, IChainComponent {

}
