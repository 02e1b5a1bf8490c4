/*
 * Wraps a layout:ConditionalFieldVisibility element. It inherits the shared update strategy from
 * ConditionalVisibility and contributes only its qualified name and the
 * IConditionalFieldVisibility public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IConditionalFieldVisibility;

import org.dom4j.Element;
import org.dom4j.QName;

public final class ConditionalFieldVisibility extends ConditionalVisibility implements IConditionalFieldVisibility {
	public ConditionalFieldVisibility(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * @AllowConstant qname
	 */
	public static final QName QNAME = getQName("layout:ConditionalFieldVisibility");
	private static final Class<IConditionalFieldVisibility> PUBLIC_TYPE = IConditionalFieldVisibility.class;

	/**
	 * @AllowFinal
	 */
	@Override
	public final Class<IConditionalFieldVisibility> getPublicType() {
		return PUBLIC_TYPE;
	}
}
