/*
 * Reports every Role child whose name repeats an earlier role's name in the same container.
 */
package com.cyderex.ide.model.validation.mobile.checks;

import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.mobile.AbstractMobileCheck;

import java.util.HashSet;

import org.dom4j.Element;

public class RolesCheck extends AbstractMobileCheck {

    public RolesCheck() {
		super("Roles");
	}

	@Override
	protected void doCheck(Element rolesContainer) {
		Iterable<Element> roles = getRoles(rolesContainer);
		HashSet<String> rolesNames = Sets.newHashSet();
		for (Element role : roles) {
			// HashSet.add returns false for a name already seen. For names A, B, A, only the third
			// role is reported. Roles with no name attribute share the name null, so the second of
			// them is reported.
			if (!rolesNames.add(role.attributeValue("name"))) {
				createProblem(
						StructureProblem.EXCESS,
						"Duplicated Role name '%s'", role.attributeValue("name")).add();
			}
		}
	}

	/**
	 * Returns the Role children of the given container element.
	 */
	public static Iterable<Element> getRoles(Element role) {
		return Elements.elementIterable(role, "Role");
	}
	
}
