package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.DefinitionTypes;

import java.util.List;

/**
 * Represents an abstract and generic module type definition, typed with one out
 * of the accepted definition types.
 * 
 */
public interface IGenericModuleDefinition<T extends DefinitionTypes.GenericModuleType> extends IMFElement, IInteractionFlowModelElement,
		IGenericModularizationElement, IGenericDefinitionElement, IRunningProfilesReference {

	/**
	 * The type parameter restricts the definition type to one GenericModuleType subtype.
	 */
	T getDefinitionType();

	/**
	 * Holds port definitions of any kind, input and output alike.
	 */
	List<IPortDefinition<?>> getPortDefinitionList();

}
