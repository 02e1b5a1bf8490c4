/*
 * Wraps a layout:ConditionalFieldDisable element. It extends ConditionalDisable, which adds no
 * behaviour, and contributes only its qualified name and the IConditionalFieldDisable public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IConditionalFieldDisable;

import org.dom4j.Element;
import org.dom4j.QName;

public final class ConditionalFieldDisable extends ConditionalDisable implements IConditionalFieldDisable {
	public ConditionalFieldDisable(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * @AllowConstant qname
	 */
	public static final QName QNAME = getQName("layout:ConditionalFieldDisable");
	private static final Class<IConditionalFieldDisable> PUBLIC_TYPE = IConditionalFieldDisable.class;

	/**
	 * @AllowFinal
	 */
	@Override
	public final Class<IConditionalFieldDisable> getPublicType() {
		return PUBLIC_TYPE;
	}
}
