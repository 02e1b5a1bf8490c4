/*
 * Recognizes role conditions by passing the attribute-based and user-association restriction
 * condition names to the inherited isNamed check.
 */
package com.cyderex.model.elements;

import org.dom4j.Element;

/**
 * Queries over role restriction condition elements.
 */
public class RoleConditionElements extends MElements {

	protected RoleConditionElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "AttributesRestrictionCondition", "UserAssociationRoleRestrictionCondition");
	}
}
