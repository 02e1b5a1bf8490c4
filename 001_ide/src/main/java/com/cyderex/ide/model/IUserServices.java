/*
 * User services element that names attributes for its user class, token duration, attributes and
 * association roles, and lists its user service operations.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IUserServices extends IMFElement, IWebMLElement {

	String QUALIFIED_NAME = "UserServices";
	String USER_CLASS_ATTRIBUTE_NAME = "userClass";
	String TOKEN_DURATION_ATTRIBUTE_NAME = "tokenDuration";
	String DEFAULT_USER_CLASS_ID = "User";
	String ATTRIBUTES_ATTRIBUTE_NAME = "attributes";
	String ASSOCIATION_ROLES_ATTRIBUTE_NAME = "associationRoles";

	IDomainClass getUserDomainClass();

	List<IUserServiceOperation> getUserServiceOperationList();

}
