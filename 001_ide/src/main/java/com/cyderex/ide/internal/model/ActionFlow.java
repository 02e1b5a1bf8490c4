/*
 * Abstract ParameterFlow that adds only the IActionFlow interface and passes both constructor
 * arguments up unchanged.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IActionFlow;

import org.dom4j.Element;

abstract class ActionFlow extends ParameterFlow implements IActionFlow {
	public ActionFlow(Element elem, String modelId) {
		super(elem, modelId);
	}
}
