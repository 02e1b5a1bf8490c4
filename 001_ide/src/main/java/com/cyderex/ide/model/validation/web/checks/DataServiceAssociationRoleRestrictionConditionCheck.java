/*
 * In data service projects, validates the role attribute of a
 * UserAssociationRoleRestrictionCondition, which is a dot-separated path of association role ids.
 * The path is walked in reverse, starting from the domain class of the condition's service class.
 * Each role must resolve and be an incoming role of the current class; the walk then moves to that
 * role's source class. The first failure is reported and ends the walk.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.ide.model.validation.DomainProblem;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.model.ProjectType;
import com.cyderex.model.elements.RoleConditionElements;
import com.cyderex.model.elements.RoleElements;
import com.cyderex.model.elements.RoleRestrictionConditionElements;
import com.cyderex.model.elements.ServiceClassElements;

import java.util.Collection;
import java.util.List;

import org.dom4j.Element;

public class DataServiceAssociationRoleRestrictionConditionCheck extends
		AbstractWebCheck {

	public DataServiceAssociationRoleRestrictionConditionCheck() {
		super("UserAssociationRoleRestrictionCondition");
	}

	@Override
	protected void doCheck(Element assocRoleCondition) {
		if (!ProjectType.DATASERVICE.equals(explorer.getProjectType())) {
			return;
		}

		// With the "" default, an absent attribute and an empty one both raise
		// RESTRICTION_INVALID.
		String roleAttribute = assocRoleCondition.attributeValue("role", "");
		if (Strings.isNullOrEmpty(roleAttribute)) {
			createProblem(
					DomainProblem.RESTRICTION_INVALID,
					"Unspecified association role restriction condition",
					RoleConditionElements.getName(assocRoleCondition)).add();
			return;
		}

		Element serviceClass = RoleRestrictionConditionElements
				.getServiceClass(assocRoleCondition);
		Element dClass = ServiceClassElements.getDomainClass(serviceClass);
		List<String> roles = Lists.newArrayList();
		List<String> rolesList = Lists.newArrayList();
		// For "r1.r2.r3" the split gives [r1, r2, r3], reversed to [r3, r2, r1]. r3 is checked
		// against the incoming roles of the service class's domain class, then r2 against those of
		// r3's source class, and so on.
		for (String role : roleAttribute.split("\\.")) {
			rolesList.add(role);
		}

		roles.addAll(Lists.reverse(rolesList));
		Element currentTargetClass = dClass;
		for (String roleId : roles) {

			Optional<Element> role = explorer.getByIdOptional(roleId);
			if (!role.isPresent()) {
				createProblem(StructureProblem.REFERENCE_INVALID,
						"Invalid association role identifier '%s'", roleId)
						.add();
				// Stopping here avoids follow-on errors, since the next class in the path cannot
				// be determined.
				break;
			}

			Collection<Element> validRoles = explorer.domainModel()
					.getIncomingRoles(currentTargetClass);
			if (!validRoles.contains(role.get())) {
				createProblem(StructureProblem.REFERENCE_ILLEGAL,
						"Invalid association role '%s'",
						RoleElements.getName(role.get())).add();
				break;
			}
			currentTargetClass = explorer.domainModel().getSourceDomainClass(
					role.get());
		}

	}
}
