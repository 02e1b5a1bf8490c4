/*
 * Model wrapper for a layout:LayoutParameter element. It only supplies its QName and public
 * interface type, and all behaviour comes from LayoutElement and WebMLElement.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ILayoutParameter;

import org.dom4j.Element;
import org.dom4j.QName;

public final class LayoutParameter extends LayoutElement implements ILayoutParameter {

	public static final QName QNAME = getQName("layout:LayoutParameter");
	private static final Class<ILayoutParameter> PUBLIC_TYPE = ILayoutParameter.class;

	public LayoutParameter(final Element elem, final String modelId) {
		super(elem, modelId);
	}

	public final Class<ILayoutParameter> getPublicType() {
		return PUBLIC_TYPE;
	}
}
