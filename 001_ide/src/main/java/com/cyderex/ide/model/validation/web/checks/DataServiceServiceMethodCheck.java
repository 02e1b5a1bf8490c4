/*
 * Validates a ServiceMethod in data-service projects, where a missing method attribute is reported
 * and ends the check. Otherwise three checks follow: the method type is compared with the domain
 * class behind its ServiceClass, CREATE methods have assignedUserAssociationRoles checked, and the
 * customBehaviour flag is compared with whether an action definition exists. These checks run
 * independently, so one method can collect several problems.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.ide.model.validation.web.DataServicesExposureProblem;
import com.cyderex.model.ProjectType;
import com.cyderex.model.domain.ServiceMethodType;
import com.cyderex.model.elements.DomainClassElements;
import com.cyderex.model.elements.ServiceClassElements;
import com.cyderex.model.elements.ServiceMethodElements;
import com.cyderex.model.elements.WebProjectElements;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

/**
 * check consistency among:
 * ServiceClass type and ServiceMethod type
 * ServiceMethod customBehavior property and definition attributes 
 * 
 *
 */
public class DataServiceServiceMethodCheck extends AbstractWebCheck {

	public DataServiceServiceMethodCheck() {
		super("ServiceMethod");
	}
	
	@Override
	protected void doCheck(Element serviceMethod) {
		if (!ProjectType.DATASERVICE.equals(explorer.getProjectType())) {
			return;
		}
		
		if (Strings.isNullOrEmpty(serviceMethod.attributeValue("method"))) {
			createProblem(StructureProblem.MISSING, "Invalid Service Method").add();
			return;
		}
		
		ServiceMethodType httpMethod = ServiceMethodElements.getType(serviceMethod);
		
		Element serviceClass = ServiceMethodElements.getServiceClass(serviceMethod);
		Element refClass = ServiceClassElements.getDomainClass(serviceClass);
		
		// Only READ is accepted on a derived domain class. Any other type raises INCONSISTENT, but
		// the checks below still run.
		if ( (httpMethod != ServiceMethodType.READ) && 
			 DomainClassElements.isDerived(refClass)
		) {
			createProblem(DataServicesExposureProblem.INCONSISTENT, 
					"Unsupported method for the Service Class based on derived Domain Class")
			.add();
		}
		
		
		if (httpMethod == ServiceMethodType.CREATE) {

			String assignedUserAssociations = serviceMethod.attributeValue("assignedUserAssociationRoles");
			
			// The role check runs only for CREATE and only for a non-empty attribute, whose tokens
			// are split on single spaces.
			if (!Strings.isNullOrEmpty(assignedUserAssociations)) {
				Iterable<String> rolesTokens = Splitter.on(" ").split(assignedUserAssociations);
				checkAssignedUserAssociations(serviceMethod, rolesTokens);
			}
		}
		
		
		// The two branches cover both mismatches: the flag set without a definition, and a
		// definition present without the flag.
		if (ServiceMethodElements.isCustomBehaviorDefined(serviceMethod)) {
			if (!ServiceMethodElements.getCustomBehaviorActionDefinition(serviceMethod).isPresent()) {
				createProblem(DataServicesExposureProblem.INCONSISTENT, "Missing action definition for custom-behavior") 
				.add();
			}
		} else {
			if (ServiceMethodElements.getCustomBehaviorActionDefinition(serviceMethod).isPresent()) {
				IFix<?> fixRemoveDefinition = fixFactory.removeAttribute("Remove Definition", "definition");
				IFix<?> fixSetCustomBehavior = fixFactory.changeAttribute("Set Custom Behavior", "customBehaviour", "true");
				// Two alternative fixes are offered: turning the flag on keeps the definition,
				// while removing the definition leaves the flag off.
				createProblem(DataServicesExposureProblem.UNUSED, "Useless action definition specified for Service Method with no custom behavior") 
				.withFix(fixSetCustomBehavior)
				.withFix(fixRemoveDefinition)
				.add();
			}
		}
		
	}

	/**
	 * Skips tokens that do not resolve, and checks each resolved role two ways. Its target class
	 * must be in the user class's super hierarchy. Its source class must be in the super hierarchy
	 * of the method's domain class, or must equal that class when the hierarchy list is empty. A
	 * failure sets error and drops the role id from the set that builds the fix value.
	 */
	private void checkAssignedUserAssociations(Element serviceMethod,
			Iterable<String> rolesTokens) {
		
		Element project = ServiceMethodElements.getWebProject(serviceMethod);
		Element domainModel = WebProjectElements.getDomainModel(project).get();
		
		// The user class id comes from UserServices and defaults to User when the attribute is
		// absent. If that id does not resolve, the method returns without reporting.
		String userClassAttr = domainModel.element("UserServices").attributeValue("userClass", "User");
		Optional<Element> userClassOpt = explorer.getByIdOptional( userClassAttr);
		if (!userClassOpt.isPresent()) {
			return;
		}
					
		Collection<Element> userClasses = Sets.newHashSet(explorer.domainModel().getSuperDomainClassHierarchy(userClassOpt.get()));
		
		Iterator<String> rolesTokensIterator = rolesTokens.iterator();
		boolean error = false;
		
		//Invalid roles are removed from roleTokensSet, whose remaining tokens form the fix value
		Set<String> roleTokensSet = Sets.newHashSet(rolesTokens);
		// A target-class mismatch ends the loop at once, while a source-class mismatch moves on to
		// the next token.
		while (rolesTokensIterator.hasNext()) {
			Optional<Element> roleOpt = explorer.getByIdOptional(rolesTokensIterator.next());
			if (!roleOpt.isPresent()) {
				continue;
			}
			Element role = roleOpt.get();
			if (!userClasses.contains(explorer.domainModel().getTargetDomainClass(role))) {
				error = true;
				roleTokensSet.remove(role.attributeValue("id"));
				break;
			}	else {
					Element serviceClass = ServiceMethodElements.getServiceClass(serviceMethod);
					Element sourceClass = ServiceClassElements.getDomainClass(serviceClass);
					List<Element> generalization = explorer.domainModel().getSuperDomainClassHierarchy(sourceClass);
					if (!generalization.isEmpty()) {
						boolean hasTopClassRole = false;
						for (Element dClass : generalization) {
							if (dClass.equals(explorer.domainModel().getSourceDomainClass(role))) {
								hasTopClassRole = true;
								break;
							}
						}
						if (!hasTopClassRole) {
							error = true;
							roleTokensSet.remove(role.attributeValue("id"));
							continue;
						}
					} else {
						if (!sourceClass.equals(explorer.domainModel().getSourceDomainClass(role))) {
							error = true;
							roleTokensSet.remove(role.attributeValue("id"));
							continue;
						}
					}
			}
		}
		
		if (error) {
			// The fix value is joined from a set, so repeated tokens collapse and their order
			// follows the HashSet rather than the original text.
			IFix<?> fixRemoveRole = fixFactory.changeAttribute("Remove invalid role", "assignedUserAssociationRoles", Joiner.on(" ").join(roleTokensSet));
			createProblem(DataServicesExposureProblem.INCONSISTENT, "Invalid assigned user associations") 
			.withFix(fixRemoveRole)
			.add();
		}
	}	
}
