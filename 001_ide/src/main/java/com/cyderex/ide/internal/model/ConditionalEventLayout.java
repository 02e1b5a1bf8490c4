/*
 * Wraps a layout:ConditionalEventLayout element. It inherits the shared update strategy from
 * ConditionalLayout and contributes only its qualified name and the IConditionalEventLayout public
 * type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IConditionalEventLayout;

import org.dom4j.Element;
import org.dom4j.QName;

public final class ConditionalEventLayout extends ConditionalLayout implements IConditionalEventLayout {
	public ConditionalEventLayout(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * @AllowConstant qname
	 */
	public static final QName QNAME = getQName("layout:ConditionalEventLayout");
	private static final Class<IConditionalEventLayout> PUBLIC_TYPE = IConditionalEventLayout.class;

	/**
	 * @AllowFinal
	 */
	@Override
	public final Class<IConditionalEventLayout> getPublicType() {
		return PUBLIC_TYPE;
	}
}
