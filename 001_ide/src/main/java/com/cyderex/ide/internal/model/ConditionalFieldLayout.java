/*
 * Wraps a layout:ConditionalFieldLayout element. It inherits the shared update strategy from
 * ConditionalLayout and contributes only its qualified name and the IConditionalFieldLayout public
 * type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IConditionalFieldLayout;

import org.dom4j.Element;
import org.dom4j.QName;

public final class ConditionalFieldLayout extends ConditionalLayout implements IConditionalFieldLayout {
	public ConditionalFieldLayout(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * @AllowConstant qname
	 */
	public static final QName QNAME = getQName("layout:ConditionalFieldLayout");
	private static final Class<IConditionalFieldLayout> PUBLIC_TYPE = IConditionalFieldLayout.class;

	/**
	 * @AllowFinal
	 */
	@Override
	public final Class<IConditionalFieldLayout> getPublicType() {
		return PUBLIC_TYPE;
	}
}
