/*
 * Wraps a layout:ConditionalComponentVisibility element. It takes the shared update strategy from
 * ConditionalVisibility and adds only its qualified name and the IConditionalComponentVisibility
 * public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IConditionalComponentVisibility;

import org.dom4j.Element;
import org.dom4j.QName;

public final class ConditionalComponentVisibility extends ConditionalVisibility implements IConditionalComponentVisibility {
	public ConditionalComponentVisibility(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * @AllowConstant qname
	 */
	public static final QName QNAME = getQName("layout:ConditionalComponentVisibility");
	private static final Class<IConditionalComponentVisibility> PUBLIC_TYPE = IConditionalComponentVisibility.class;

	/**
	 * @AllowFinal
	 */
	@Override
	public final Class<IConditionalComponentVisibility> getPublicType() {
		return PUBLIC_TYPE;
	}
}
