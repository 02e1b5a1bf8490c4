/*
 * Wraps a BPMResource element, reports IBPMResource as its public type and supplies one
 * post-update strategy shared by all instances. No getUpdateStrategy is declared here, so that
 * call resolves to the one WebMLElement supplies.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.ide.core.operations.BPMResourcePostUpdateStrategy;
import com.cyderex.ide.model.IBPMResource;

import org.dom4j.Element;
import org.dom4j.QName;

public final class BPMResource extends WebMLElement implements IBPMResource {
	/**
	 * @AllowConstant qname
	 */
	public static final QName QNAME = getQName("BPMResource");
	private static final Class<IBPMResource> PUBLIC_TYPE = IBPMResource.class;
	/**
	 * Created once at class load; every BPMResource returns this same object.
	 */
	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new BPMResourcePostUpdateStrategy();

	public BPMResource(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	/**
	 * @AllowFinal
	 */
	@Override
	public final Class<IBPMResource> getPublicType() {
		return PUBLIC_TYPE;
	}
}
