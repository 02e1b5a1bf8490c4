/*
 * Non-final model element reporting IVRuleSubElement as its public type; it has no QName constant
 * and no extra behavior.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IVRuleSubElement;

import org.dom4j.Element;

public class VRuleSubElement extends WebMLElement implements IVRuleSubElement {
	private final static Class<IVRuleSubElement> PUBLIC_TYPE = IVRuleSubElement.class;

	public VRuleSubElement(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final Class<IVRuleSubElement> getPublicType() {
		return PUBLIC_TYPE;
	}
}
