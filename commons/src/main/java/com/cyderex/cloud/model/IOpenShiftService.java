package com.cyderex.cloud.model;

import com.openshift.client.IApplication;
import com.openshift.client.IDomain;
import com.openshift.client.cartridge.IEmbeddedCartridge;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/** An OpenShift (v2) account; the calls go to its broker when the callables are called. */
public interface IOpenShiftService extends ICloudService {

	String getUsername();

	String getPassword();

	/** The broker address; null or blank for the default one. */
	String getServerURL();

	Callable<List<OpenShiftApplication>> getCloudApplicationListCallable();

	Callable<Set<String>> getDomainsCallable();

	Callable<IDomain> createDomainCallable(String domainId);

	Callable<IApplication> createOpenShiftApplicationCallable(String name, String domainId);

	/** The database cartridges of an application named "name-domain". */
	Callable<List<IEmbeddedCartridge>> getCloudDatabaseListCallable(String qualifiedApplicationName);
}
