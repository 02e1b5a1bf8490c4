/*
 * In data service projects, checks domain classes for the attributes the data service layer
 * expects. A class named User must have attributes with ids token and tokenExpirationDate. For
 * every class, attributes named createdAt and updatedAt must exist and carry the matching
 * timestamp specialBehavior when a service class exposes the class. When no service class exposes
 * it, they must not carry that behavior.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.model.ProjectType;
import com.cyderex.model.elements.AttributeElements;
import com.cyderex.model.elements.DataServicesElements;
import com.cyderex.model.elements.DomainClassElements;

import org.dom4j.Element;

public class DataServiceDomainClassCheck extends AbstractWebCheck {
	
	public DataServiceDomainClassCheck() {
		super("Class");
	}

	@Override
	protected void doCheck(Element dClass) {
		if (!ProjectType.DATASERVICE.equals(explorer.getProjectType())) {
			return;
		}

		Element tokenAttribute = null;
		Element tokenExpAttribute = null;
		// Only the class named User is checked for tokens, and attributes are matched by id. If
		// several attributes match, the last one is kept.
		if ("User".equals(DomainClassElements.getName(dClass))) {
			for (Element attribute : DomainClassElements.getAttributes(dClass)) {
				if ("token".equals(AttributeElements.getId(attribute))) {
					tokenAttribute = attribute;
				}
				if ("tokenExpirationDate".equals(AttributeElements
						.getId(attribute))) {
					tokenExpAttribute = attribute;
				}
			}

			checkAttribute(tokenAttribute, "token", dClass);
			checkAttribute(tokenExpAttribute, "tokenExpirationDate", dClass);
		}

		Element createdAtAttr = null;
		Element updatedAtAttr = null;
		for (Element attribute : DomainClassElements.getAttributes(dClass)) {
			// Here attributes are matched by name, not id. A missing one stays null and is handled
			// by the exposed or not-exposed checks below.
			if ("createdAt".equals(AttributeElements.getName(attribute))) {
				createdAtAttr = attribute;
			}
			if ("updatedAt".equals(AttributeElements.getName(attribute))) {
				updatedAtAttr = attribute;
			}
		}

		if (!isClassExposed(dClass)) {
			checkNotExposedAttribute(createdAtAttr);
			checkNotExposedAttribute(updatedAtAttr);
		} else {
			checkExposedAttribute(createdAtAttr, "createdAt");
			checkExposedAttribute(updatedAtAttr, "updatedAt");
		}
	}

	/**
	 * A class is exposed when a service class under the DataServices element of its closest domain
	 * model has a class attribute equal to the class id.
	 */
	private boolean isClassExposed(Element dClass) {
		Element domainModel = DomainClassElements
				.getClosestDomainModel(dClass);
		String dClassId = DomainClassElements.getId(dClass);
		Element dataServices = domainModel.element("DataServices");
		Iterable<Element> serviceClasses = DataServicesElements
				.getServiceClasses(dataServices);
		for (Element serviceClass : serviceClasses) {
			if (dClassId.equals(serviceClass.attributeValue("class"))) {
				return true;
			}
		}
		return false;
	}

	private void checkExposedAttribute(Element attr, String name) {
		if (attr == null) {
			// The problem for a missing attribute is added to the current element, the class.
			IFix<?> fix = fixFactory.postUpdateElement("Add missing attribute");
			createProblem(StructureProblem.MISSING,
					"Missing '%s' attribute", name).withFix(fix).add();
			return;
		}

		if (!hasSpecialBehavior(attr)) {
			IFix<?> fix = fixFactory.changeAttribute("Fix invalid attribute",
					"specialDataServiceAttribute", "true");
			// addTo(attr) places this problem on the attribute itself rather than on the class.
			createProblem(StructureProblem.INVALID, "Invalid '%s' attribute",
					name).withFix(fix).addTo(attr);
		}
	}

	private void checkNotExposedAttribute(Element attr) {
		// On an unexposed class, a plain createdAt or updatedAt attribute is allowed; only one
		// carrying the timestamp behavior is reported.
		if (attr != null && hasSpecialBehavior(attr)) {

			IFix<?> fix = fixFactory.removeElement("Remove unsupported attribute");
			// The removal fix is wrapped by fixFactory.distributed with the selector
			// Attribute[@id='<id>'], built from the attribute's id.
			fix = fixFactory.distributed("Attribute[@id='"
					+ AttributeElements.getId(attr) + "']", fix);

			createProblem(StructureProblem.INVALID,
					"Unsupported attribute %s",
					AttributeElements.getName(attr)).withFix(fix).add();

		}
	}

	private boolean hasSpecialBehavior(Element attr) {
		// createdAt must carry createTimestamp. Any other name, which from the callers means
		// updatedAt, is compared with updateTimestamp.
		if ("createdAt".equals(AttributeElements.getName(attr))) {
			return "createTimestamp"
					.equals(attr.attributeValue("specialBehavior"));
		}
		return "updateTimestamp".equals(attr
				.attributeValue("specialBehavior"));
	}

	/**
	 * For the User token attributes only presence is checked. The problem goes on the class, since
	 * there is no attribute to place it on.
	 */
	private void checkAttribute(Element attr, String name, Element dClass) {
		if (attr == null) {
			createProblem(StructureProblem.MISSING,
					"Missing '%s' attribute", name)
					.addTo(dClass);
		}
	}

}
