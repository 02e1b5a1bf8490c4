/*
 * Action element with typed links to its action definition, boundary events and flow targets.
 * Success and error events come as separate lists.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IAction extends IMFElement, IAbstractModuleOrAction, IGenericModuleDefinitionReference<IActionDefinition>,
		IBoundaryEventsContainer<IActionEvent<?>>, ICustomURLNameElement, IHomeViewElement, IDefaultElement,
		ILandmarkElement, IRolesReference, ITargetNavigationFlowElement, ITargetDataFlowElement,
		ITargetSuccessFlowElement, ITargetErrorFlowElement {

	String QUALIFIED_NAME = "Action";

	/**
	 * Attribute key under which the action's URL fragment is stored.
	 */
	String URL_FRAGMENT_ATTRIBUTE_NAME = "urlFragment";

	List<ISuccessEvent> getSuccessEventList();

	List<IErrorEvent> getErrorEventList();

}
