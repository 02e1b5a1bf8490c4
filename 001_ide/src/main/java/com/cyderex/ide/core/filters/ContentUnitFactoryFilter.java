package com.cyderex.ide.core.filters;

import com.cyderex.commons.mf.IMFFactoryFilter;
import com.cyderex.ide.model.IContentUnits;

import org.dom4j.Element;

/**
 * Factory filter for content units: it accepts all elements whose parent is
 * the content units container.
 */
public class ContentUnitFactoryFilter implements IMFFactoryFilter
{

	public boolean accept(Element elem) {
		Element parent = elem.getParent();
		// A detached or root element has no parent and is never accepted.
		if (parent == null) {
			return false;
		}
		return parent.getData() instanceof IContentUnits;
	}
}
