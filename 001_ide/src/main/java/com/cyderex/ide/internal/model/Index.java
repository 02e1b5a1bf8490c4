/*
 * Model element for the temp:Index name that adds only its public type, IIndex, to the base
 * element.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IIndex;

import org.dom4j.Element;
import org.dom4j.QName;

public final class Index extends WebMLElement implements IIndex {

    public static final QName QNAME = getQName("temp:Index"); 

	private static final Class<IIndex> PUBLIC_TYPE = IIndex.class;

	public Index(Element elem, String modelId) {
		super(elem, modelId);
	}

	@Override
	public final Class<IIndex> getPublicType() {
		return PUBLIC_TYPE;
	}
}
