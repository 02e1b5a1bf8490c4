/*
 * Output port definition declared on a module definition; it carries parameters and can be the
 * target of navigation and data flows.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IOutputPortDefinition extends IMFElement, IWebMLElement,
		IModulePortDefinition<IModuleDefinition<?>>,
		IGenericOutputPortDefinition<IModuleDefinition<?>>,
		ITargetNavigationFlowElement, ITargetDataFlowElement {

	public static final String QUALIFIED_NAME = "OutputPortDefinition";

	/**
	 * Overridden here to fix the list's element type to IPortDefinitionParameter.
	 */
	@Override
	public List<IPortDefinitionParameter> getPortDefinitionParameterList();

	/**
	 * Returns the owning module definition with its type argument left open.
	 */
	public IModuleDefinition<?> getParentGenericModuleDefinition();

}
