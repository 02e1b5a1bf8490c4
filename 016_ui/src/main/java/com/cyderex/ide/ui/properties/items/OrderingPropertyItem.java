package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;

/**
 * Property item ordering the elements that elementsExpr selects from the edited element (e.g.
 * "Attribute" for the attributes of a class): their ids are stored, space separated, in one
 * attribute and reordered through the ordering dialog.
 */
public class OrderingPropertyItem extends AbstractOrderPropertyItem {

	public OrderingPropertyItem(String attrName, String labelText, String elementsExpr, int externalEditorsCount) {
		super(attrName, labelText, labelText, elementsExpr, externalEditorsCount);
	}

	/**
	 * Any element an id resolves to takes part in the order; ids resolving to nothing are shown
	 * as ?id?.
	 */
	@Override
	public boolean isValidElement(IMFElement element) {
		return element != null;
	}
}
