package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * Represents an input port definition that models the set of parameters used by
 * the module when entering through a specific Input Port.
 * 
 */
public interface IInputPortDefinition
		extends IMFElement, IWebMLElement, IModulePortDefinition<IGenericModuleDefinition<?>>, IGenericInputPortDefinition<IGenericModuleDefinition<?>> {

	/**
	 * Through IGenericInputPortDefinition it can source navigation, data and success flows.
	 */
	public static final String QUALIFIED_NAME = "InputPortDefinition";

	/**
	 * Redeclared to fix the element type to IPortDefinitionParameter.
	 */
	@Override
	public List<IPortDefinitionParameter> getPortDefinitionParameterList();

	/**
	 * Returns the module definition that owns this port
	 * 
	 * @return the parent module definition
	 */
	@Override
	IGenericModuleDefinition<?> getParentGenericModuleDefinition();

}
