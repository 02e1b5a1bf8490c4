/*
 * Abstract base for view validating events; it adds no behaviour to ViewElementEvent beyond its
 * constructor.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IViewValidatingEvent;

import org.dom4j.Element;

abstract class ViewValidatingEvent extends ViewElementEvent implements IViewValidatingEvent {
	public ViewValidatingEvent(Element elem, String modelId) {
		super(elem, modelId);
	}
}
