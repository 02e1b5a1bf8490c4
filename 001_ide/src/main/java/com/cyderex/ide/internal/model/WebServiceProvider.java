/*
 * Model wrapper for a WebServiceProvider DOM element that only supplies its qualified name, public
 * interface type and update strategy to the WebMLElement base.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.WebServiceProviderUpdateStrategy;
import com.cyderex.ide.model.IWebServiceProvider;

import org.dom4j.Element;
import org.dom4j.QName;

public final class WebServiceProvider extends WebMLElement implements IWebServiceProvider {
	
	public static final QName QNAME = WebMLElement.getQName("WebServiceProvider");
	
	private static final Class<IWebServiceProvider> PUBLIC_TYPE = IWebServiceProvider.class;
	/**
	 * One strategy instance is shared by every provider object.
	 */
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new WebServiceProviderUpdateStrategy();

	public WebServiceProvider(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final Class<IWebServiceProvider> getPublicType() {
		return PUBLIC_TYPE;
	}
	
}
