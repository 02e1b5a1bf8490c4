/*
 * Wraps the ServiceDataProviders container element. Most lists are the child elements with a given
 * name, selected by XPath, so each list follows document order. The database list is the
 * exception: it is read from the domain model of the enclosing web project rather than from this
 * element's children.
 */
package com.cyderex.ide.internal.model;

import com.google.common.collect.Lists;
import com.cyderex.ide.model.ICookieStorageProvider;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.model.IXsdProvider;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * This class is a concrete implementation of the interface
 * {@link IServiceDataProviders}
 */
public final class ServiceDataProviders extends WebMLElement implements
		IServiceDataProviders {

	/**
	 * QName of this element
	 */
	public static final QName QNAME = getQName("ServiceDataProviders");

	/**
	 * The public type is returned by getPublicType for every instance.
	 */
	private static final Class<IServiceDataProviders> PUBLIC_TYPE = IServiceDataProviders.class;

	/**
	 * Constructs a new ServiceDataProviders instance
	 * 
	 * @param elem
	 * @param modelId
	 */
	public ServiceDataProviders(Element elem, String modelId) {
		super(elem, modelId);
	}

	@Override
	public final Class<IServiceDataProviders> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final List<ISMTPServer> getSMTPServerList() {
		// Each list getter selects direct children by element name, so an element with none gives
		// whatever selectElements returns for no match.
		return selectElements("SMTPServer", null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final List<ICookieStorageProvider> getCookieStorageProviderList() {
		return selectElements("CookieStorageProvider", null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final List<IXsdProvider> getXsdProviderList() {
		return selectElements("XsdProvider", null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final List<IWebServiceProvider> getWebServiceProviderList() {
		return selectElements("WebServiceProvider", null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final List<IServiceDataProvider> getServiceDataProviderList() {
		return selectElements("ServiceDataProvider", null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final List<IDatabase> getDatabaseList() {
		// Databases come from the web project's domain model, not from this element.
		IWebProject webProject = getWebProject();
		IDomainModel domainModel = webProject != null ? webProject
				.getDomainModel() : null;
		if (domainModel == null) {
			// A fresh empty list is returned when either the web project or its domain model is
			// missing, so callers need not check for null.
			return Lists.newArrayList();
		}
		return domainModel.getDatabaseList();
	}

}
