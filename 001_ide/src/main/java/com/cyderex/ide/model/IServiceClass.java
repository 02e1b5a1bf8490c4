/*
 * Data service entry for a domain class that holds service roles and links back to its data
 * services parent.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IServiceClass extends IMFElement, IWebMLElement {

	public static final String QUALIFIED_NAME = "ServiceClass";

	/**
	 * The domain class reference is stored under the attribute named class.
	 */
	public static final String DOMAIN_CLASS_ATTRIBUTE_NAME = "class";

	public static final String ATTRIBUTES_ATTRIBUTE_NAME = "attributes";

	public static final String ASSOCIATION_ROLES_ATTRIBUTE_NAME = "associationRoles";

	public static final String DATA_SERVICE_CACHING_ATTRIBUTE_NAME = "dataServiceCaching";

	public String getDomainClassId();

	public IDomainClass getDomainClass();

	public List<IServiceRole> getServiceRoleList();

	/**
	 * Deprecated here, beside getParentDataServices, which returns the parent typed as a data
	 * services element.
	 */
	@Override
	@Deprecated
	public IMFElement getParentElement();

	public IDataServices getParentDataServices();
}
