/*
 * Output port definition of an action definition that can be marked as the default. The deprecated
 * parent getter returns the same IActionDefinition type as getParentActionDefinition.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IActionPortDefinition extends IMFElement, IGenericOutputPortDefinition<IActionDefinition>,
		ITargetDataFlowElement, ITargetSuccessFlowElement, ITargetErrorFlowElement {

	boolean isDefault();

	IActionDefinition getParentActionDefinition();

	@Deprecated
	IActionDefinition getParentGenericModuleDefinition();
}
