/*
 * Wraps a layout:ConditionalAttributeLayout element. It inherits the shared update strategy from
 * ConditionalLayout and only adds its name and public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IConditionalAttributeLayout;

import org.dom4j.Element;
import org.dom4j.QName;

public final class ConditionalAttributeLayout extends ConditionalLayout implements IConditionalAttributeLayout {
	public ConditionalAttributeLayout(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * @AllowConstant qname
	 */
	public static final QName QNAME = getQName("layout:ConditionalAttributeLayout");
	private static final Class<IConditionalAttributeLayout> PUBLIC_TYPE = IConditionalAttributeLayout.class;

	/**
	 * @AllowFinal
	 */
	@Override
	public final Class<IConditionalAttributeLayout> getPublicType() {
		return PUBLIC_TYPE;
	}
}
