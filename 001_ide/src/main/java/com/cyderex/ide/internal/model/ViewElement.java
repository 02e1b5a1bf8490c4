/*
 * Abstract base for view elements; it only forwards its element and model id to
 * InteractionFlowElement.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IViewElement;

import org.dom4j.Element;

abstract class ViewElement extends InteractionFlowElement implements IViewElement {
	public ViewElement(Element elem, String modelId) {
		super(elem, modelId);
	}
}
