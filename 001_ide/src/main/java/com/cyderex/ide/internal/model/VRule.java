/*
 * Concrete VRuleLike that adds only IVRule as its public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IVRule;

import org.dom4j.Element;

public class VRule extends VRuleLike implements IVRule {
	private final static Class<IVRule> PUBLIC_TYPE = IVRule.class;

	public VRule(Element elem, String modelId) {
		super(elem, modelId);
	}

	@Override
	public final Class<IVRule> getPublicType() {
		return PUBLIC_TYPE;
	}
}
