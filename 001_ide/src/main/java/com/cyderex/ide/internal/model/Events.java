/*
 * Wraps an Events element and lists its child events.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IEvent;
import com.cyderex.ide.model.IEvents;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public final class Events extends WebMLElement implements IEvents {
	
	public static final QName QNAME = getQName("Events");

	private static final Class<IEvents> PUBLIC_TYPE = IEvents.class;

	public Events(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final Class<IEvents> getPublicType() {
		return PUBLIC_TYPE;
	}
	
	public final List<IEvent<?>> getEventList() {
		// Returns every child element and assumes each is an event; no type filter is applied.
		return selectElements("*", null);
	}
	
}
