/*
 * Accepts a DOM element whose parent's attached data is an IPluginEvent or ISubEvent and which has
 * no id attribute, or an empty one; an element without a parent is rejected.
 */
package com.cyderex.ide.core.filters;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFFactoryFilter;
import com.cyderex.ide.model.IPluginEvent;
import com.cyderex.ide.model.ISubEvent;

import org.dom4j.Element;

public final class SubEventElementFactoryFilter implements IMFFactoryFilter {

	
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
		// A missing attribute yields null, which also counts as empty, so id-less children pass.
		return Strings.isNullOrEmpty(elem.attributeValue("id"));
	}
	
}
