package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Represents a specific parameter set which characterizes each invocation of a
 * module but in the entering situation. It must be described by a specified
 * port definition.
 * 
 */
public interface IInputPort
		extends IMFElement, IWebMLElement, IPort<IInputPortDefinition>, ICustomURLNameElement, IHomeViewElement, IDefaultElement, ITargetNavigationFlowElement, ITargetDataFlowElement {

	/**
	 * Can be home and default element at once, and a target of navigation and data flows.
	 */
	public static final String QUALIFIED_NAME = "InputPort";

}
