/*
 * Reports Role children of the checked container whose name attribute repeats an earlier one. It
 * runs only in data-service projects, and it lets the first occurrence of a name pass.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.model.ProjectType;

import java.util.HashSet;

import org.dom4j.Element;

/**
 * Enforce uniqueness of role names
 * 
 *
 */
public class DataServiceRoleCheck extends AbstractWebCheck {

	public DataServiceRoleCheck() {
		super("Roles");
	}

	@Override
	protected void doCheck(Element rolesContainer) {
		if (!ProjectType.DATASERVICE.equals(explorer.getProjectType())) {
			return;
		}
		
		Iterable<Element> roles = getRoles(rolesContainer);
		
		HashSet<String> rolesNames = Sets.newHashSet();
		for (Element role : roles) {
			// HashSet.add returns false when the name is already present, so each later repeat
			// gives one EXCESS problem. For example, names a, b, a give one problem. A missing
			// name is null, and the set holds null too, so two nameless roles also count as a
			// repeat.
			if (!rolesNames.add(role.attributeValue("name"))) {
				createProblem(StructureProblem.EXCESS, //
						"Duplicated Role name '%s'", //
						role.attributeValue("name"))//
						.add();
			}	
		}
	}

	public static Iterable<Element> getRoles(Element rolesContainer) {
		return Elements.elementIterable(rolesContainer, "Role");
	}
}
