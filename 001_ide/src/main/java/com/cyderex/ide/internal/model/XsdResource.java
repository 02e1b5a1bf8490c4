/*
 * Model element for XsdResource, built through WebMLElement from a DOM element and id. It reports
 * IXsdResource as its public type and returns one static XsdResourceUpdateStrategy shared by all
 * instances.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.XsdResourceUpdateStrategy;
import com.cyderex.ide.model.IXsdResource;

import org.dom4j.Element;
import org.dom4j.QName;

public final class XsdResource extends WebMLElement implements IXsdResource {
	
	public final static QName QNAME = getQName("XsdResource");
	private final static Class<IXsdResource> PUBLIC_TYPE = IXsdResource.class;
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new XsdResourceUpdateStrategy();
	
	public XsdResource(Element elem, String id) {
		super(elem, id);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final Class<IXsdResource> getPublicType() {
		return PUBLIC_TYPE;
	}
	

}
