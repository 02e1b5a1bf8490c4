/*
 * Base for elements that hold an Events child and expose only the floating events inside it.
 */
package com.cyderex.ide.internal.model;

import com.google.common.collect.Lists;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IFloatingEvent;
import com.cyderex.ide.model.IFloatingEventsContainer;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

abstract class FloatingEventsContainer extends WebMLElement implements IFloatingEventsContainer {

	public FloatingEventsContainer(Element elem, String modelId) {
		super(elem, modelId);
	}
	
	public final IEvents getEvents() {
		return (IEvents) selectSingleElement("Events", null);
	}
	
	/**
	 * Returns a new empty list when there is no Events child. Otherwise it takes all child
	 * elements of Events and removes those that are not floating events, so boundary events are
	 * left out. The returned list can be changed by the caller.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public final List<IFloatingEvent> getEventList() {
		IEvents bag = getEvents();
		if (bag == null)
			return Lists.newArrayList();
		List elems = bag.selectElements("*");
		for (Iterator<?> i = elems.iterator(); i.hasNext();) {
			if (!(i.next() instanceof IFloatingEvent))
				i.remove();
		}
		return elems;
	}

}
