/*
 * Accepts a DOM element only when its parent exists and the parent's attached data implements
 * IVRules; the id is not checked.
 */
package com.cyderex.ide.core.filters;

import com.cyderex.commons.mf.IMFFactoryFilter;
import com.cyderex.ide.model.IVRules;

import org.dom4j.Element;

public class VRuleFactoryFilter implements IMFFactoryFilter{

	public boolean accept(Element elem) {
		Element parent = elem.getParent();
		if(parent == null) {
			return false;
		}
		return parent.getData() instanceof IVRules;
	}

}
