/*
 * Wraps a BundleKey element. It only declares its qualified name and reports IBundleKey as its
 * public type, adding no behaviour beyond WebMLElement.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IBundleKey;

import org.dom4j.Element;
import org.dom4j.QName;

public final class BundleKey extends WebMLElement implements IBundleKey {
	/**
	 * @AllowConstant qname
	 */
	public static final QName QNAME = getQName("BundleKey");
	private static final Class<IBundleKey> PUBLIC_TYPE = IBundleKey.class;

	public BundleKey(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * @AllowFinal
	 */
	@Override
	public final Class<IBundleKey> getPublicType() {
		return PUBLIC_TYPE;
	}
}
