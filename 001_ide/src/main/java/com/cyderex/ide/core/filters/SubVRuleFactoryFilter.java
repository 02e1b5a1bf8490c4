/*
 * Accepts a DOM element with a non-empty id whose parent's attached data is an IVRule or
 * ISubVRule, except elements named Property or Comment.
 */
package com.cyderex.ide.core.filters;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFFactoryFilter;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.IVRule;

import org.dom4j.Element;

public final class SubVRuleFactoryFilter implements IMFFactoryFilter {

	public boolean accept(Element elem) {
		Element parent = elem.getParent();
		if (parent ==null){
			return false;
		}
		// Checked first so the cast to IMFElement below cannot throw ClassCastException.
		if (!(parent.getData() instanceof IMFElement) ) {
			return false;
		}
		// Property and Comment children are rejected by qualified name even when the parent
		// matches and an id is set; a prefixed name would not match these strings.
		if("Property".equals(elem.getQualifiedName()) || "Comment".equals(elem.getQualifiedName())) {
			return false;
		}
		IMFElement mfParent = (IMFElement)parent.getData();
		if (!(mfParent instanceof IVRule) ) {
			if (!(mfParent instanceof ISubVRule)){
				return false;
			}
		}
		return !Strings.isNullOrEmpty(elem.attributeValue("id"));
	}
	
}
