/*
 * Non-final model element that reports IUnitSubElement as its public type, with no QName constant
 * of its own, so subclasses may reuse it.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IUnitSubElement;

import org.dom4j.Element;

public class UnitSubElement extends WebMLElement implements IUnitSubElement {
	private final static Class<IUnitSubElement> PUBLIC_TYPE = IUnitSubElement.class;

	public UnitSubElement(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final Class<IUnitSubElement> getPublicType() {
		return PUBLIC_TYPE;
	}
}
