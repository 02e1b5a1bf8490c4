package com.cyderex.model.elements;

import org.dom4j.Element;

/**
 * Queries over association elements.
 */
public class AssociationElements extends MElements {

	protected AssociationElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "Association");
	}

	public static Element getDirectRole(Element association) {
		return association.element("AssociationRole1");
	}

	public static Element getInverseRole(Element association) {
		return association.element("AssociationRole2");
	}

	/** The source class (the "sourceClass" reference), or null. */
	public static Element getSource(Element association) {
		return getReferenced(association, "sourceClass");
	}

	public static Element getTarget(Element association) {
		return getReferenced(association, "targetClass");
	}

	/** True when one of the roles has a derivation query. */
	public static boolean isDerived(Element association) {
		return RoleElements.isDerived(getDirectRole(association)) || RoleElements.isDerived(getInverseRole(association));
	}
}
