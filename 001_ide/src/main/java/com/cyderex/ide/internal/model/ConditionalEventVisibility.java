/*
 * Wraps a layout:ConditionalEventVisibility element. It inherits the shared update strategy from
 * ConditionalVisibility and contributes only its qualified name and the
 * IConditionalEventVisibility public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IConditionalEventVisibility;

import org.dom4j.Element;
import org.dom4j.QName;

public final class ConditionalEventVisibility extends ConditionalVisibility implements IConditionalEventVisibility {
	public ConditionalEventVisibility(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * @AllowConstant qname
	 */
	public static final QName QNAME = getQName("layout:ConditionalEventVisibility");
	private static final Class<IConditionalEventVisibility> PUBLIC_TYPE = IConditionalEventVisibility.class;

	/**
	 * @AllowFinal
	 */
	@Override
	public final Class<IConditionalEventVisibility> getPublicType() {
		return PUBLIC_TYPE;
	}
}
