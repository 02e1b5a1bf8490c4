/*
 * Abstract base for view containers, passing the element and model id straight to ViewElement.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IViewContainer;

import org.dom4j.Element;

abstract class ViewContainer extends ViewElement implements IViewContainer {
	public ViewContainer(Element elem, String modelId) {
		super(elem, modelId);
	}
}
