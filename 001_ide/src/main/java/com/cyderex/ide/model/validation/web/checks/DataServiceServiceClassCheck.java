/*
 * Reports repeated role attributes among the service roles of a ServiceClass in data-service
 * projects. It skips classes whose class attribute is empty. Each repeat after the first produces
 * an EXCESS problem, which addTo attaches to the repeating ServiceRole element.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.model.ProjectType;
import com.cyderex.model.elements.ServiceClassElements;

import java.util.HashSet;

import org.dom4j.Element;

/**
 * Check the service-class role names are unique
 * 
 *
 */
public class DataServiceServiceClassCheck extends AbstractWebCheck {

	public DataServiceServiceClassCheck() {
		super("ServiceClass");
	}

	@Override
	protected void doCheck(Element serviceClass) {
		if (!ProjectType.DATASERVICE.equals(explorer.getProjectType())) {
			return;
		}
		
		if (Strings.isNullOrEmpty(serviceClass.attributeValue("class"))) {
			return;
		}
		
		Iterable<Element> serviceRoles  = ServiceClassElements.getServiceRoles(serviceClass);
		
		HashSet<String> serviceRolesNames = Sets.newHashSet();
		for (Element srole : serviceRoles) {
			// The emptiness test comes first, so roles with a blank or missing role attribute
			// never enter the set and never count as repeats.
			if (!Strings.isNullOrEmpty(srole.attributeValue("role")) && !serviceRolesNames.add(srole.attributeValue("role"))) {
				createProblem(StructureProblem.EXCESS, //
						"Duplicated Service Role '%s'", //
						srole.attributeValue("role"))//
						.addTo(srole);
			}	
		}
	}

}
