/*
 * Model element for XsdProvider. It reports IXsdProvider as its public type and returns one
 * XsdProviderUpdateStrategy shared by all instances. It lists its XsdResource children through
 * selectElements, passing null as the second argument.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.XsdProviderUpdateStrategy;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.model.IXsdResource;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public final class XsdProvider extends WebMLElement implements IXsdProvider {
	
	public final static QName QNAME = getQName("XsdProvider");
	private final static Class<IXsdProvider> PUBLIC_TYPE = IXsdProvider.class;
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new XsdProviderUpdateStrategy();
	
	public XsdProvider(Element elem, String id) {
		super(elem, id);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final Class<IXsdProvider> getPublicType() {
		return PUBLIC_TYPE;
	}
	
	public final List<IXsdResource> getXsdResourceList() {
		return selectElements("XsdResource", null);
	}

}
