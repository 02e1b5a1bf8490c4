/*
 * Validates the space-separated associationRoles attribute of a ServiceClass, and only in
 * data-service projects. The allowed roles are the incoming and outgoing roles of every class in
 * the super hierarchy of the domain class named by the class attribute. Each token is sorted into
 * either a list of valid ids or a list of invalid labels. If any token is invalid, one
 * REFERENCE_ILLEGAL problem is raised, with a fix that rewrites the attribute to just the valid
 * ids.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.model.ProjectType;
import com.cyderex.model.elements.RoleElements;

import java.util.Collection;
import java.util.List;

import org.dom4j.Element;

/**
 * Validate the associationRoles attribute against the roles of the
 * referenced class hierarchy.
 * 
 *
 */
public class DataServiceServiceClassAssociationRolesCheck extends
		AbstractWebCheck {

	public DataServiceServiceClassAssociationRolesCheck() {
		super("ServiceClass");
	}

	@Override
	protected void doCheck(Element serviceClass) {
		if (!ProjectType.DATASERVICE.equals(explorer.getProjectType())) {
			return;
		}

		String associationRoles = serviceClass.attributeValue("associationRoles");
		if (Strings.isNullOrEmpty(associationRoles)) {
			return;
		}

		Optional<Element> dClassOpt = explorer.getByIdOptional(
				serviceClass, "class");
		// Without a resolvable class there is no hierarchy to check against, so nothing is
		// reported.
		if (!dClassOpt.isPresent()) {
			return;
		}

		List<String> correctRoleIds = Lists.newArrayList();
		List<String> invalidRoleLabels = Lists.newArrayList();

		Element dClass = dClassOpt.get();
		
		// A set keeps each role once, even when it is reachable from several classes of the
		// hierarchy, and makes contains a hash lookup.
		Collection<Element> availableRoles = Sets.newHashSet();
		for (Element dc : explorer.domainModel().getSuperDomainClassHierarchy(dClass)) {
			availableRoles.addAll(explorer.domainModel().getIncomingRoles(dc));			
			availableRoles.addAll(explorer.domainModel().getOutgoingRoles(dc));			
		}
		
		// Tokens that do not resolve are reported by their raw text, while resolved roles outside
		// the hierarchy are reported by their name. For example, with 'r1 r9' where r9 is unknown,
		// the label is r9 and the fix value is 'r1'.
		for (String roleId : Splitter.on(' ').split(associationRoles)) {
			Optional<Element> role = explorer.getByIdOptional(roleId);
			if (!role.isPresent()) {
				invalidRoleLabels.add(roleId);
			} else if (!availableRoles.contains(role.get())) {
				invalidRoleLabels.add(RoleElements.getName(role.get()));
			} else {
				correctRoleIds.add(roleId);
			}
		}

		
		
		if (!invalidRoleLabels.isEmpty()) {
			IFix<?> fix = fixFactory//
					.changeAttribute("Remove invalid association roles", //
									 "associationRoles", //
									 Joiner.on(' ').join(correctRoleIds));
			// The plural suffix is added only for two or more labels, and the labels are joined
			// with commas.
			createProblem(StructureProblem.REFERENCE_ILLEGAL, //
					"Invalid association role%s '%s'", //
					invalidRoleLabels.size() > 1 ? "s" : "", //
					Joiner.on(',').join(invalidRoleLabels))//
					.withFix(fix)//
					.add();
		}
	}
}
