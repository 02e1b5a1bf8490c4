/*
 * Connection that carries parameter bindings from a source element to a target element.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IParameterFlow extends IMFElement, IWebMLElement,
		IWebMLConnection, ICustomDescriptorElement {

	public List<IParameterBinding> getParameterBindingList();

	@Override
	@Deprecated
	public IMFElement getParentElement();

	public ISourceParameterFlowElement getSourceElement();

	public ITargetParameterFlowElement getTargetElement();

	/**
	 * Logical ends are typed as parameter holders, while the direct ends above use the flow
	 * element types.
	 */
	public IParameterHolder getSourceElementLogically();

	public IParameterHolder getTargetElementLogically();
}
