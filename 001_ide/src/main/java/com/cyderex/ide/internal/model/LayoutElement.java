/*
 * Abstract base for layout model elements such as LayoutParameter and LayoutStructure; it adds
 * nothing to WebMLElement.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ILayoutElement;

import org.dom4j.Element;

abstract class LayoutElement extends WebMLElement implements ILayoutElement {

	public LayoutElement(Element elem, String modelId) {
		super(elem, modelId);
	}
}
