/*
 * Accepts a DOM element whose parent's attached data is an IPluginEvent or ISubEvent and whose id
 * attribute is present and non-empty; an element without a parent is rejected.
 */
package com.cyderex.ide.core.filters;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFFactoryFilter;
import com.cyderex.ide.model.IPluginEvent;
import com.cyderex.ide.model.ISubEvent;

import org.dom4j.Element;

public final class SubEventFactoryFilter implements IMFFactoryFilter {

	
	public boolean accept(Element elem) {
		Element parent = elem.getParent();
		if (parent ==null){
			return false;
		}
		if (!(parent.getData() instanceof IPluginEvent) ) {
			if (!(parent.getData() instanceof ISubEvent)){
				return false;
			}
		}
		// Same parent test as SubEventElementFactoryFilter but with the id test inverted, so the
		// two filters split such children by whether an id is given.
		return !Strings.isNullOrEmpty(elem.attributeValue("id"));
	}
	
}
