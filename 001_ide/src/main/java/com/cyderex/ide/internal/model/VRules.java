/*
 * Model element for the VRules element name: it lists its rule children and returns its parent as
 * a rules container.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IVRules;
import com.cyderex.ide.model.IVRulesContainer;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public final class VRules extends WebMLElement implements IVRules {
	public static final QName QNAME = getQName("VRules");
	private static final Class<IVRules> PUBLIC_TYPE = IVRules.class;

	public VRules(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final Class<IVRules> getPublicType() {
		return PUBLIC_TYPE;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public final List<IVRule> getVRuleList() {
		// Selects with "*", then removes in place each element that is not an IVRule.
		List<IVRule> elems = selectElements("*", null);
		Iterator i = elems.iterator();
		while (i.hasNext()) {
			if (!(i.next() instanceof IVRule)) {
				i.remove();
			}
		}
		return elems;
	}

	public final IVRulesContainer getParentVRulesContainer() {
		// The parent is cast without a check, so a parent that is not an IVRulesContainer throws
		// ClassCastException.
		return (IVRulesContainer) selectSingleElement("..", null);
	}
}
