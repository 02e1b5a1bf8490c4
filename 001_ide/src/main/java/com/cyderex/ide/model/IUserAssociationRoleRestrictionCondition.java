/*
 * Restriction condition element that names the XML attributes for its predicate, its implied flag
 * and its association role.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IUserAssociationRoleRestrictionCondition extends IMFElement, IRestrictionCondition {

	String QUALIFIED_NAME = "UserAssociationRoleRestrictionCondition";
	String PREDICATE_ATTRIBUTE_NAME = "predicate";
	String IMPLIED_ATTRIBUTE_NAME = "implied";
	/**
	 * The XML attribute for the association role is named simply role.
	 */
	String ASSOCIATION_ROLE_ATTRIBUTE_NAME = "role";
}
