/*
 * Wraps a layout:ConditionalGridVisibility element. It inherits the shared update strategy from
 * ConditionalVisibility and contributes only its qualified name and the IConditionalGridVisibility
 * public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IConditionalGridVisibility;

import org.dom4j.Element;
import org.dom4j.QName;

public final class ConditionalGridVisibility extends ConditionalVisibility implements IConditionalGridVisibility {
	public ConditionalGridVisibility(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * @AllowConstant qname
	 */
	public static final QName QNAME = getQName("layout:ConditionalGridVisibility");
	private static final Class<IConditionalGridVisibility> PUBLIC_TYPE = IConditionalGridVisibility.class;

	/**
	 * @AllowFinal
	 */
	@Override
	public final Class<IConditionalGridVisibility> getPublicType() {
		return PUBLIC_TYPE;
	}
}
