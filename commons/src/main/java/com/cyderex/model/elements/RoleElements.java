/*
 * Answers questions about association roles from their names, their attributes and their parent. A
 * role's maximum cardinality, whether it is derived, which side it is, and its association are
 * each read straight off the role element.
 */
package com.cyderex.model.elements;

import com.cyderex.model.domain.Cardinality;
import com.google.common.base.Strings;
import org.dom4j.Element;

/**
 * Queries over association role elements.
 */
public class RoleElements extends MElements {

	protected RoleElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "AssociationRole1", "AssociationRole2");
	}

	/**
	 * Only the exact value "N" gives MANY; "1", any other value or a missing maxCard attribute
	 * gives ONE.
	 */
	public static Cardinality getMaxCardinality(Element role) {
		return "N".equals(role.attributeValue("maxCard")) ? Cardinality.MANY : Cardinality.ONE;
	}

	/**
	 * A null role, a missing derivationQuery or an empty one gives false.
	 */
	public static boolean isDerived(Element role) {
		return role != null && !Strings.isNullOrEmpty(role.attributeValue("derivationQuery"));
	}

	/** True for the inverse role (AssociationRole2). */
	public static boolean isInverse(Element role) {
		return "AssociationRole2".equals(role.getName());
	}

	/**
	 * A role sits directly under its association, so the parent element is the association.
	 */
	public static Element getAssociation(Element role) {
		return role.getParent();
	}
}
