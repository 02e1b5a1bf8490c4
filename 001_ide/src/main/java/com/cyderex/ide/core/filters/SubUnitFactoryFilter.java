/*
 * Accepts a DOM element whose parent's attached data is an IPluginComponent or ISubUnit and whose
 * id attribute is non-empty; an element without a parent is rejected.
 */
package com.cyderex.ide.core.filters;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFFactoryFilter;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.ISubUnit;

import org.dom4j.Element;

public final class SubUnitFactoryFilter implements IMFFactoryFilter {

	public SubUnitFactoryFilter() {
	}
	
	public boolean accept(Element elem) {
		Element parent = elem.getParent();
		if (parent ==null){
			return false;
		}
		if (!(parent.getData() instanceof IPluginComponent) ) {
			if (!(parent.getData() instanceof ISubUnit)){
				return false;
			}
		}
		// An absent id gives null and an empty one gives "", and both are rejected here;
		// UnitSubElementFactoryFilter takes the opposite side of this test.
		return !Strings.isNullOrEmpty(elem.attributeValue("id"));
	}
	
}
