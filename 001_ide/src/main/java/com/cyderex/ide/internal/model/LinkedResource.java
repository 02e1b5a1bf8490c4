/*
 * Binds LinkedResource DOM elements to a model type whose only added behaviour is reporting
 * ILinkedResource as its public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ILinkedResource;

import org.dom4j.Element;
import org.dom4j.QName;

public final class LinkedResource extends WebMLElement implements ILinkedResource {

	public static final QName QNAME = WebMLElement.getQName("LinkedResource");

	/**
	 * Constructor.
	 * @param elem
	 */
	public LinkedResource(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * One class constant serves every instance's getPublicType call.
	 */
	private static final Class<ILinkedResource> PUBLIC_TYPE = ILinkedResource.class;

	@Override
	public final Class<ILinkedResource> getPublicType() {
		return PUBLIC_TYPE;
	}
}
