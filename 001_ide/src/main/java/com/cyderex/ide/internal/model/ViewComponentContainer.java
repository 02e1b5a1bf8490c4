/*
 * Abstract base for model elements that hold view components, adding nothing beyond the
 * WebMLElement constructor.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IViewComponentContainer;

import org.dom4j.Element;

abstract class ViewComponentContainer extends WebMLElement implements IViewComponentContainer {
	public ViewComponentContainer(Element elem, String modelId) {
		super(elem, modelId);
	}
}
