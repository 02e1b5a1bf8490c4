/*
 * Accepts a DOM element only when it has a parent element whose attached data implements
 * IOperations; a root element is rejected.
 */
package com.cyderex.ide.core.filters;

import com.cyderex.commons.mf.IMFFactoryFilter;
import com.cyderex.ide.model.IOperations;

import org.dom4j.Element;

public class OperationFactoryFilter implements IMFFactoryFilter{

	public boolean accept(Element elem) {
		Element parent = elem.getParent();
		if(parent == null) {
			return false;
		}
		return parent.getData() instanceof IOperations;
	}

}
