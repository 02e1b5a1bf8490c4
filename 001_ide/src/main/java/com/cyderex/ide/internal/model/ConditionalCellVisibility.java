/*
 * Wraps a layout:ConditionalCellVisibility element. It inherits the shared update strategy from
 * ConditionalVisibility and only contributes its qualified name and public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IConditionalCellVisibility;

import org.dom4j.Element;
import org.dom4j.QName;

public final class ConditionalCellVisibility extends ConditionalVisibility implements IConditionalCellVisibility {
	public ConditionalCellVisibility(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * @AllowConstant qname
	 */
	public static final QName QNAME = getQName("layout:ConditionalCellVisibility");
	private static final Class<IConditionalCellVisibility> PUBLIC_TYPE = IConditionalCellVisibility.class;

	/**
	 * @AllowFinal
	 */
	@Override
	public final Class<IConditionalCellVisibility> getPublicType() {
		return PUBLIC_TYPE;
	}
}
