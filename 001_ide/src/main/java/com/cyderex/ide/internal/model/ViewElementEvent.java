/*
 * Abstract base for events tied to a view element, built on BoundaryEvent with no added behaviour.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IViewElementEvent;

import org.dom4j.Element;

abstract class ViewElementEvent extends BoundaryEvent implements IViewElementEvent {
	public ViewElementEvent(Element elem, String modelId) {
		super(elem, modelId);
	}
}
