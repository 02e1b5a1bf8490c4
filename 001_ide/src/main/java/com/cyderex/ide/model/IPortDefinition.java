/*
 * Port definition typed by its owning module definition, exposing that parent and its list of
 * parameters.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IPortDefinition<E extends IGenericModuleDefinition<?>> extends
		IMFElement, IInteractionFlowModelElement, IGenericPortDefinition {

	public List<IPortDefinitionParameter> getPortDefinitionParameterList();

	public E getParentGenericModuleDefinition();
}
