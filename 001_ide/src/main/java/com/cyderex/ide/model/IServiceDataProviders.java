/*
 * Grouping element for service data providers that gives one list per provider kind: SMTP servers,
 * cookie storage, XSD, web service, generic providers and databases.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IServiceDataProviders extends IMFElement, IWebMLElement {

	public static final String QUALIFIED_NAME = "ServiceDataProviders";

	public List<ISMTPServer> getSMTPServerList();

	public List<ICookieStorageProvider> getCookieStorageProviderList();

	public List<IXsdProvider> getXsdProviderList();

	public List<IWebServiceProvider> getWebServiceProviderList();

	public List<IServiceDataProvider> getServiceDataProviderList();

	public List<IDatabase> getDatabaseList();

}
