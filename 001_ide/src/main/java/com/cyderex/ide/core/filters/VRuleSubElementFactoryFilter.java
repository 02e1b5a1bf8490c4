/*
 * Accepts a DOM element with no id, or an empty one, whose parent's attached data is an IVRule or
 * ISubVRule, except elements named Property or Comment.
 */
package com.cyderex.ide.core.filters;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFFactoryFilter;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.IVRule;

import org.dom4j.Element;

public final class VRuleSubElementFactoryFilter implements IMFFactoryFilter {

	public boolean accept(Element elem) {
		Element parent = elem.getParent();
		if(parent == null) {
			return false;
		}
		// Ensures the IMFElement cast below cannot throw ClassCastException.
		if (!(parent.getData() instanceof IMFElement) ) {
			return false;
		}
		// Qualified names include any prefix, so only unprefixed Property and Comment are
		// excluded; SubVRuleFactoryFilter applies the same exclusion to the children that do carry
		// an id.
		if("Property".equals(elem.getQualifiedName()) || "Comment".equals(elem.getQualifiedName())) {
			return false;
		}
		IMFElement mfParent = (IMFElement)parent.getData();
		if ( !(mfParent instanceof IVRule) ) {
			if (!(mfParent instanceof ISubVRule)){
				return false;
			}
		}
		return Strings.isNullOrEmpty(elem.attributeValue("id"));
	}
	
}
