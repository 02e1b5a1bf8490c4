package com.cyderex.model.elements;

import org.dom4j.Element;

/**
 * Queries over association role restriction condition elements.
 */
public class RoleRestrictionConditionElements extends MElements {

	protected RoleRestrictionConditionElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "UserAssociationRoleRestrictionCondition");
	}

	/** The service class whose restrictions hold the condition. */
	public static Element getServiceClass(Element condition) {
		return closest(condition, "ServiceClass");
	}
}
