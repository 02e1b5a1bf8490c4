/*
 * Module port bound to an output port definition, usable as a source of navigation and data flows.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IOutputPort extends IMFElement, IWebMLElement,
		IPort<IOutputPortDefinition>, ISourceNavigationFlowElement,
		ISourceDataFlowElement {

	public static final String QUALIFIED_NAME = "OutputPort";

}
