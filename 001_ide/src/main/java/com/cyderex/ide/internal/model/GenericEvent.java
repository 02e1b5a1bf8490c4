/*
 * Abstract base for event model elements, built from a DOM4J element and a model id.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IGenericEvent;

import org.dom4j.Element;

abstract class GenericEvent extends WebMLElement implements IGenericEvent {

	public GenericEvent(Element elem, String modelId) {
		super(elem, modelId);
	}
}
