/*
 * Wraps an element with the prefixed name temp:Column. It reports IColumn as its public type and
 * adds no behaviour beyond WebMLElement.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IColumn;

import org.dom4j.Element;
import org.dom4j.QName;

public final class Column extends WebMLElement implements IColumn {
	/**
	 * @AllowConstant qname
	 */
	public static final QName QNAME = getQName("temp:Column");
	private static final Class<IColumn> PUBLIC_TYPE = IColumn.class;

	public Column(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * @AllowFinal
	 */
	@Override
	public final Class<IColumn> getPublicType() {
		return PUBLIC_TYPE;
	}
}
