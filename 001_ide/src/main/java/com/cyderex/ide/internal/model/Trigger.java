/*
 * Model element for the Trigger element name: it exposes that QName as a constant and reports
 * ITrigger as its public type, inheriting everything else.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ITrigger;

import org.dom4j.Element;
import org.dom4j.QName;

public final class Trigger extends WebMLElement implements ITrigger {
	public static final QName QNAME = getQName("Trigger");
	private final static Class<ITrigger> PUBLIC_TYPE = ITrigger.class;

	public Trigger(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final Class<ITrigger> getPublicType() {
		return PUBLIC_TYPE;
	}
}
