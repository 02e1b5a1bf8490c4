/*
 * Abstract base for restriction conditions that resolves the enclosing data service restriction by
 * casting the element's direct parent, selected with the ".." path.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IDataServiceRestriction;
import com.cyderex.ide.model.IRestrictionCondition;

import org.dom4j.Element;

abstract class RestrictionCondition extends WebMLElement implements
		IRestrictionCondition {

	public RestrictionCondition(Element elem, String modelId) {
		super(elem, modelId);
	}

	@Override
	public final IDataServiceRestriction getParentDataServiceRestriction() {
		return (IDataServiceRestriction) selectSingleElement("..", null);
	}

}
