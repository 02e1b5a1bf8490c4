/*
 * Validates UserServices in data-service projects in two independent parts. First, the user class
 * (userClass, defaulting to User) must resolve and have a class with id User in its super
 * hierarchy, and its listed attributes and association chains are checked against that class.
 * Second, when the domain model's DataServices holds at least one ServiceClass, a LOGIN operation
 * must exist. The attribute and login problems offer a fix that post-updates the element.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements2;
import com.cyderex.commons.dom4j.TokenList;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.model.ProjectType;
import com.cyderex.model.domain.SpecialBehavior;
import com.cyderex.model.domain.UserServiceOperationType;
import com.cyderex.model.elements.AttributeElements;
import com.cyderex.model.elements.DataServicesElements;
import com.cyderex.model.elements.UserServiceOperationElements;
import com.cyderex.model.elements.UserServicesElements;

import java.util.List;
import java.util.Set;

import org.dom4j.Element;

/**
 * Controls settings related to UserServices 
 * 
 *
 */
public class DataServiceUserServicesCheck extends AbstractWebCheck {

	public DataServiceUserServicesCheck() {
		super("UserServices");
	}

	@Override
	protected void doCheck(Element userServices) {
		if (!ProjectType.DATASERVICE.equals(explorer.getProjectType())) {
			return;
		}

		String userClassAttr = userServices.attributeValue("userClass", "User");
		
		// With the User default the value is never null, so this only skips an explicitly empty
		// attribute, and with it every user class check.
		if (!Strings.isNullOrEmpty(userClassAttr)) {

			Optional<Element> userClassOpt = explorer.getByIdOptional( userClassAttr);
			
			if (userClassOpt.isPresent()) {
								
				Element userClass = userClassOpt.get();
				
				boolean found = false;
				// Only the id is compared, so any class in the hierarchy with id User satisfies
				// the rule.
				for (Element dClass : explorer.domainModel().getSuperDomainClassHierarchy(userClass)) {
					if ("User".equals(dClass.attributeValue("id") )) {
						found = true;
						break;
					}
				}
				
				if (!found) {
					createProblem(StructureProblem.REFERENCE_ILLEGAL, "Invalid reference: the referenced class must be a subclass of the 'User' class") 					
					.add();					
				}
				
				
				TokenList attributesTokenList = Elements2.attributeTokens(userServices, "attributes");
				
				if ((attributesTokenList != null) && !attributesTokenList.isEmpty() ) {

					// Builds the set of attributes that may be listed, leaving out derived and key
					// attributes, the fixed credential and token ids, and create or update
					// timestamps.
					Set<String> availableAttributeIds = Sets.newHashSet();					
					for (Element attr : explorer.domainModel().getAttributes(userClass)) {
						
						if (AttributeElements.isDerived(attr) || AttributeElements.isKey(attr)) {
							continue;
						}
						String attrId = attr.attributeValue("id") ;
						if ("userName".equals(attrId) || "password".equals(attrId) || 
							"token".equals(attrId) || "tokenExpirationDate".equals(attrId) ||
							"secretKey".equals(attrId)) {
							continue;
						}
						SpecialBehavior behavior = AttributeElements.getSpecialBehavior(attr).orNull();
						if ((SpecialBehavior.CREATE_TIMESTAMP == behavior) || (SpecialBehavior.UPDATE_TIMESTAMP == behavior)) {
							continue;
						}
						
						availableAttributeIds.add(attrId);
					}
					
					
					boolean containsInvalidRefs = false;
					// A token that does not resolve ends the scan at once. A resolved token
					// outside the allowed set marks the problem, and the scan goes on. Either way
					// only one problem is raised.
					for (String attrId :  attributesTokenList) {
						if (!explorer.getByIdOptional(attrId).isPresent()) {
							containsInvalidRefs = true;
							break;
						} else 
							if (!availableAttributeIds.contains(attrId)) {
								containsInvalidRefs = true;
						}
					}
					
					if (containsInvalidRefs) {
						IFix<?> fix = fixFactory//
								.postUpdateElement("Update User Services");
						createProblem(StructureProblem.REFERENCE_ILLEGAL, //
								"Invalid user services attributes") //
								.withFix(fix)//
								.add();
					}
				}
				
				checkAssociationsProperty(userServices, userClass);
				
			} else {
				createProblem(StructureProblem.REFERENCE_MISSING, //
						"Invalid user class referenced")//
						.add();
			}
		}


		
		// This login check runs even when the user class checks above were skipped or failed.
		Element dataServices = UserServicesElements.getDomainModel(userServices).element("DataServices");
		
		if (dataServices != null) {
			Iterable<Element> serviceClasses = DataServicesElements.getServiceClasses(dataServices);
			if (serviceClasses.iterator().hasNext()) {
				boolean found = false;
				for (Element usop : UserServicesElements.getUserServiceOperations(userServices)) {
					if (UserServiceOperationType.LOGIN == UserServiceOperationElements.getType(usop)) {
						found = true;
					}
				}
			
				if (!found) {
					IFix<?> fix = fixFactory//
							.postUpdateElement("Update User Services");
					createProblem(StructureProblem.MISSING, //
							"Missing login user service operation") //
							.withFix(fix)//
							.add();
				}
			}
		}
		
		
	}

	/**
	 * Each space-separated token is a chain of role ids joined by dots, such as r1.r2. Every id
	 * must resolve, and checkChainSource judges the first role's source. Any failure yields one
	 * REFERENCE_INVALID problem, whose fix removes the whole attribute.
	 */
	private void checkAssociationsProperty(Element userServices, Element userClass) {
		String associations = userServices.attributeValue("associationRoles");
		
		boolean error = false;
		
		if (Strings.isNullOrEmpty(associations)) {
			return;
		} 
		
		for (String associationChain : Splitter.on(' ').split(associations)) {
			
			Iterable<String> roleIds = Splitter.on('.').split(associationChain);
			for (String roleId : roleIds) {
				
				Optional<Element> curRole = explorer.getByIdOptional(roleId);
				
				// An unresolved id stops checking the rest of that chain, and the loop moves on to
				// the next chain.
				if(!curRole.isPresent()) {
					error = true;
					break;
				}
				
				// The comparison is by text, so the source check runs for the first id and for any
				// later id equal to it.
				if (roleId.equals(Iterables.getFirst(roleIds, null))) {	
					if (checkChainSource(Iterables.getFirst(roleIds, null), userClass)) {
						error = true;
					}
				}
			}
		}
		
		if (error) {
			IFix<?> fix = fixFactory.removeAttribute("Reset Associations property", "associationRoles");
			createProblem(StructureProblem.REFERENCE_INVALID, "Invalid user services associations") 
			.withFix(fix)
			.add();
		}		
	}

	/**
	 * Returns true when the role's source is not acceptable. It returns false as soon as some
	 * class in the user class's super hierarchy is the source. Otherwise it returns false only
	 * when the user class itself is the source.
	 */
	private boolean checkChainSource(String firstRoleId, Element userClass ) {
		Element firstRole = explorer.getById(firstRoleId);
		List<Element> generalization = explorer.domainModel().getSuperDomainClassHierarchy(userClass);
		if (!generalization.isEmpty()) {
			for (Element dClass : generalization) {
				if (dClass.equals(explorer.domainModel().getSourceDomainClass(firstRole))) {
					return false;
				}
			}
		}
		if (!userClass.equals(explorer.domainModel().getSourceDomainClass(firstRole))) {
			return true;
		}
		return false;
	}
}
