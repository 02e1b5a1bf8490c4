/*
 * Validates the association role path of a role condition against the domain model. A missing role
 * attribute is reported at once. Otherwise the class the condition selects is found through the
 * expression of its unit type definition. The dot-separated role ids are then checked from last to
 * first, each one against the incoming roles of the current class. The walk stops at the first bad
 * role, so at most one problem is reported per condition.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.units.core.IConditionalExpression;
import com.cyderex.model.elements.RoleConditionElements;
import com.cyderex.model.elements.RoleElements;

import java.util.Collection;
import java.util.List;

import org.dom4j.Element;

public class RoleConditionCheck extends AbstractIfmlCheck {

	public RoleConditionCheck() {
		super("AssociationRoleCondition");
	}

	@Override
	public void doCheck(Element roleCondition) {
		String roleAttribute = roleCondition.attributeValue("role", "");
		if (Strings.isNullOrEmpty(roleAttribute)) {
			createProblem(
					StructureProblem.REFERENCE_MISSING, 
					"The Association Role Condition for the condition %s is unspecified.", 
					RoleConditionElements.getName(roleCondition)).add();
			return;
		} else {
			ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(projectType);
			IConditionalExpression<?, ?, ?, ?> selectorDef = 
					(IConditionalExpression<?, ?, ?, ?>) UnitHelper.getTypeByName(UnitHelper.getNamePath(roleCondition), null, componentsProjectType).getParent();
		
			// The class id comes from evaluating the definition's class id expression on the
			// condition. An empty id or an unknown class ends the check without a problem.
			String dClassId = roleCondition.valueOf(selectorDef.getClassIdExpr());
			if (Strings.isNullOrEmpty(dClassId)) return;
			Optional<Element> dClassOpt = explorer.getByIdOptional(dClassId);
			if (!dClassOpt.isPresent()) return;
			Element dClass = dClassOpt.get();
			
			// the role path is walked backwards, starting from the selected class
			List<String> roles = Lists.newArrayList();
			List<String> rolesList = Lists.newArrayList();
			for (String role : roleAttribute.split("\\.")) { rolesList.add(role); }
			roles.addAll(Lists.reverse(rolesList));
			Element currentTargetClass = dClass;
			// For roles r1.r2 on selected class C, r2 must be an incoming role of C. The walk then
			// moves to the source class of r2, where r1 must in turn be an incoming role.
			for (String roleId : roles) {
				Optional<Element> role = explorer.getByIdOptional(roleId);
				if (!role.isPresent()) {
					createProblem(
							StructureProblem.REFERENCE_INVALID, 
							"Invalid association role identifier '%s' for the condition '%s'", 
							roleId, 
							RoleConditionElements.getName(roleCondition)).add();
					break;
				} else {
					Collection<Element> validRoles = explorer.domainModel().getIncomingRoles(currentTargetClass);
					if (!validRoles.contains(role.get())) {
						createProblem(
								StructureProblem.REFERENCE_ILLEGAL, 
								"Invalid association role '%s' for the condition '%s'", 
								RoleElements.getName(role.get()),
								RoleConditionElements.getName(roleCondition)).add();
						break;
					} else {
						currentTargetClass = explorer.domainModel().getSourceDomainClass(role.get());
					}
				}
			}
		}
	}

}
