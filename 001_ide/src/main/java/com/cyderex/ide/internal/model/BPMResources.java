/*
 * Wraps the BPMResources container element, reports IBPMResources as its public type, and lists
 * the BPMResource children below it.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IBPMResource;
import com.cyderex.ide.model.IBPMResources;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public final class BPMResources extends WebMLElement implements IBPMResources {
	/**
	 * @AllowConstant qname
	 */
	public static final QName QNAME = getQName("BPMResources");
	private static final Class<IBPMResources> PUBLIC_TYPE = IBPMResources.class;

	public BPMResources(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * @AllowFinal
	 */
	@Override
	public final Class<IBPMResources> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * @AllowFinal
	 */
	@Override
	public final List<IBPMResource> getBPMResourceList() {
		// Selects children by the name BPMResource, with null as the second argument. Each
		// selected item is handed back as an IBPMResource.
		return selectElements("BPMResource", null);
	}
}
