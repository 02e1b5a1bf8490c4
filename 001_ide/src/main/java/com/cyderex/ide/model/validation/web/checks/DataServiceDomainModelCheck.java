/*
 * In data service projects, validates the DomainModel element. An element with id User must
 * resolve, and no domain class may be referenced by more than one service class under
 * DataServices.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.model.ProjectType;
import com.cyderex.model.elements.DataServicesElements;

import org.dom4j.Element;

public class DataServiceDomainModelCheck extends AbstractWebCheck {

	public DataServiceDomainModelCheck() {
		super("DomainModel");
	}
	
	@Override
	protected void doCheck(Element domainModel) {
		if (!ProjectType.DATASERVICE.equals(explorer.getProjectType())) {
			return;
		}
		
		Optional<Element> userClassOpt = explorer.getByIdOptional("User");
		if (!userClassOpt.isPresent()) {
			// Without the User class, the duplicate check is skipped.
			createProblem(StructureProblem.MISSING,
					"Missing or invalid User Class").add(); 
			return;
		}
		Element dataServices = domainModel.element("DataServices");
		Iterable<Element> serviceClasses = DataServicesElements.getServiceClasses(dataServices);
		// The multiset counts class references, ignoring service classes with no class attribute.
		// One problem is raised per duplicated class: two service classes naming c1 give count 2
		// and one problem, and three still give one.
		Multiset<String> multiset = HashMultiset.create();
		for (Element serviceClass : serviceClasses) {
			if (!Strings.isNullOrEmpty(serviceClass.attributeValue("class"))) {
				multiset.add(serviceClass.attributeValue("class"));
			}	
		}
		for (Multiset.Entry<String> entry : multiset.entrySet()) {
			if (entry.getCount() > 1) {
				createProblem(StructureProblem.REFERENCE_ILLEGAL, "Duplicated Service Class reference").add();
			}
		}
	}
}
