/*
 * Wraps a layout:ConditionalEventDisable element. It extends ConditionalDisable, which adds no
 * behaviour, and contributes only its qualified name and the IConditionalEventDisable public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IConditionalEventDisable;

import org.dom4j.Element;
import org.dom4j.QName;

public final class ConditionalEventDisable extends ConditionalDisable implements IConditionalEventDisable {
	public ConditionalEventDisable(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * @AllowConstant qname
	 */
	public static final QName QNAME = getQName("layout:ConditionalEventDisable");
	private static final Class<IConditionalEventDisable> PUBLIC_TYPE = IConditionalEventDisable.class;

	/**
	 * @AllowFinal
	 */
	@Override
	public final Class<IConditionalEventDisable> getPublicType() {
		return PUBLIC_TYPE;
	}
}
