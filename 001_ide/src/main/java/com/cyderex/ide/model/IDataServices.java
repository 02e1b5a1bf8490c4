package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * WebML data services represents the container of data services to be exposed
 * and the settings on data services generation.
 * <p>
 * The UWA domain model package contains data services related information that
 * contains the following information in its represented subtree:
 * <ul>
 * <li>Data services database related information, used in the mid-level object
 * model
 * <li>Data service classes, used to generate UWA data services
 * </ul>
 * 
 */
public interface IDataServices extends IMFElement, IWebMLElement {

	public static final String QUALIFIED_NAME = "DataServices";

	/**
	 * The three db-prefixed names are qualified attribute names, so lookups must use the full
	 * string with its prefix. The caching attribute carries no prefix.
	 */
	public static final String DATA_SERVICES_DATABASE_ATTRIBUTE_NAME = "db:dataServicesDatabase";

	public static final String DATA_SERVICES_SCHEMA_ATTRIBUTE_NAME = "db:dataServicesSchema";

	public static final String DATA_SERVICES_TABLE_PREFIX_ATTRIBUTE_NAME = "db:dataServicesTablePrefix";

	public static final String DATA_SERVICE_CACHING_ATTRIBUTE_NAME = "dataServiceCaching";

	/**
	 * The classes exposed as data services, kept apart from the database settings above.
	 */
	List<IServiceClass> getServiceClassList();

}
