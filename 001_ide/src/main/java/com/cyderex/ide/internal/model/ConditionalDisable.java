/*
 * Base for layout elements that conditionally disable something; it adds no behaviour of its own.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IConditionalDisable;

import org.dom4j.Element;

abstract class ConditionalDisable extends LayoutElement implements IConditionalDisable {
	public ConditionalDisable(Element elem, String modelId) {
		super(elem, modelId);
	}
}
