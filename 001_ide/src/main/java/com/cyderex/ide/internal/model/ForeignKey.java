/*
 * Wraps a ForeignKey element in the temp namespace prefix and exposes only its public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IForeignKey;

import org.dom4j.Element;
import org.dom4j.QName;

public final class ForeignKey extends WebMLElement implements IForeignKey {
	
	public static final QName QNAME = getQName("temp:ForeignKey");
	
	private static final Class<IForeignKey> PUBLIC_TYPE = IForeignKey.class;
	
	public ForeignKey(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final Class<IForeignKey> getPublicType() {
		return PUBLIC_TYPE;
	}

}
