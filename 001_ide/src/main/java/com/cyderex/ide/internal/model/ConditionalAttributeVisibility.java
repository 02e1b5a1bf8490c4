/*
 * Wraps a layout:ConditionalAttributeVisibility element. It inherits the shared update strategy
 * from ConditionalVisibility and only adds its name and public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IConditionalAttributeVisibility;

import org.dom4j.Element;
import org.dom4j.QName;

public final class ConditionalAttributeVisibility extends ConditionalVisibility
		implements IConditionalAttributeVisibility {
	public ConditionalAttributeVisibility(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * @AllowConstant qname
	 */
	public static final QName QNAME = getQName("layout:ConditionalAttributeVisibility");
	private static final Class<IConditionalAttributeVisibility> PUBLIC_TYPE = IConditionalAttributeVisibility.class;

	/**
	 * @AllowFinal
	 */
	@Override
	public final Class<IConditionalAttributeVisibility> getPublicType() {
		return PUBLIC_TYPE;
	}
}
