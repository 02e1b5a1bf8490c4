/*
 * Base for events that float in an Events element of a container; gives chain usage, finds the
 * container two levels up, and lists DataFlow children.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IFloatingEvent;
import com.cyderex.ide.model.IFloatingEventsContainer;
import com.cyderex.ide.model.IWebComponent;

import java.util.List;

import org.dom4j.Element;

abstract class FloatingEvent extends GenericEvent implements IFloatingEvent {

	public FloatingEvent(Element elem, String modelId) {
		super(elem, modelId);
	}
	
	public final IWebComponent.Usage getUsage() {
		return IWebComponent.Usage.CHAIN;
	}
	
	public final IFloatingEventsContainer getParentEventContainer() {
		// Expects Events as the parent and a floating-events container as the grandparent; null
		// when detached.
		IEvents events = (IEvents) getParentElement();
		if (events == null)
			return null;
		return (IFloatingEventsContainer) events.getParentElement();
	}

	public final List<IDataFlow> getOutgoingDataFlowList() {
		return selectElements("DataFlow", null);
	}

}
