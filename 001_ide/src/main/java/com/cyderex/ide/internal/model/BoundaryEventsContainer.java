/*
 * Base for elements that hold their boundary events under a single Events child, which getEvents
 * selects by name and casts to IEvents.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IBoundaryEventsContainer;
import com.cyderex.ide.model.IEvents;

import org.dom4j.Element;

abstract class BoundaryEventsContainer<E> extends WebMLElement implements IBoundaryEventsContainer {
	public BoundaryEventsContainer(Element elem, String modelId) {
		super(elem, modelId);
	}

	@Override
	public final IEvents getEvents() {
		return (IEvents) selectSingleElement("Events", null);
	}
}
