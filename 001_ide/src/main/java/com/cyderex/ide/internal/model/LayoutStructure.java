/*
 * Abstract base for layout structures; it adds only the ILayoutStructure interface on top of
 * LayoutElement.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ILayoutStructure;

import org.dom4j.Element;

abstract class LayoutStructure extends LayoutElement implements ILayoutStructure {
	
	public LayoutStructure(Element elem, String modelId) {
		super(elem, modelId);
	}
}
