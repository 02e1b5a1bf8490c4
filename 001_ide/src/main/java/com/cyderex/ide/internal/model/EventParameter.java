/*
 * Base for parameters nested directly inside an event, whose parent event is the enclosing
 * element.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IEvent;
import com.cyderex.ide.model.IEventParameter;

import org.dom4j.Element;

abstract class EventParameter extends WebMLElement implements IEventParameter {

	public EventParameter(Element elem, String modelId) {
		super(elem, modelId);
	}
	
	public final IEvent<?> getParentEvent() {
		return (IEvent<?>) selectSingleElement("..", null);
	}
	
}
