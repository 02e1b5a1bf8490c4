/*
 * Base for front-end views that hold floating events and Action children and carry a protected
 * flag.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IFrontEndView;

import java.util.List;

import org.dom4j.Element;

abstract class FrontEndView extends FloatingEventsContainer implements IFrontEndView {

	public FrontEndView(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final List<IAction> getActionList() {
		return selectElements("Action", null);
	}
	
	public final boolean isProtected() {
		// Only the exact value "true" counts; a missing attribute or any other text means not
		// protected.
		return "true".equals(valueOf("@protected"));
	}
	
}
