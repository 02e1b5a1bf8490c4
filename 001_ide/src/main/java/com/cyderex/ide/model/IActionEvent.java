/*
 * Event on an action's boundary, typed by the kind E of port definition it refers to.
 * getParentAction returns the action that owns it.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IActionEvent<E extends IActionPortDefinition> extends IMFElement, IBoundaryEvent, ISystemEvent<IBoundaryEventsContainer<?>>,
		IPortDefinitionReference<E, IAction>, ISourceDataFlowElement, IIFMLEvent, IOMLEvent {

	IAction getParentAction();

	@Override
	IBoundaryElementsContainer getParentBoundaryElementsContainer();

}
