/*
 * Accepts a DOM element only when it has a parent whose attached data is an IOperationUnits;
 * elements without a parent are rejected.
 */
package com.cyderex.ide.core.filters;

import com.cyderex.commons.mf.IMFFactoryFilter;
import com.cyderex.ide.model.IOperationUnits;

import org.dom4j.Element;

public class OperationUnitFactoryFilter implements IMFFactoryFilter {

	public boolean accept(Element elem) {
		Element parent = elem.getParent();
		if (parent == null) {
			return false;
		}
		return parent.getData() instanceof IOperationUnits;
	}
}
