/*
 * Checks a ServiceRole with a non-empty role attribute in data-service projects. The role must
 * have at least one service method, and a fix to remove it is offered otherwise. No
 * ServiceMethodType may appear more than once among its methods.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multiset;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.ide.model.validation.web.DataServicesExposureProblem;
import com.cyderex.model.ProjectType;
import com.cyderex.model.domain.ServiceMethodType;
import com.cyderex.model.elements.ServiceMethodElements;
import com.cyderex.model.elements.ServiceRoleElements;

import org.dom4j.Element;

public class DataServiceServiceRoleCheck extends AbstractWebCheck {

	public DataServiceServiceRoleCheck() {
		super("ServiceRole");
	}

	@Override
	protected void doCheck(Element serviceRole) {
		if (!ProjectType.DATASERVICE.equals(explorer.getProjectType())) {
			return;
		}
		
		if (Strings.isNullOrEmpty(serviceRole.attributeValue("role"))) {
			return;
		}
		
		Iterable<Element> serviceMethods  = ServiceRoleElements.getServiceMethods(serviceRole);
		
		// An empty list still reaches the counting loop below, which then finds nothing to report.
		if (Iterables.isEmpty(serviceMethods)) {
			IFix<?> fix = fixFactory.removeElement("Remove invalid Service Role");			
			createProblem(DataServicesExposureProblem.UNUSED, //
					"The Service Role must have at least a Service Method")//
					.withFix(fix)//
					.add();				
		}
		
		// The multiset counts methods per type, and each type seen at least twice gives exactly
		// one problem. For example, two READ and three CREATE methods give two problems.
		Multiset<ServiceMethodType> multiset = HashMultiset.create();
		
		for (Element serviceMethod : serviceMethods) {
			multiset.add(ServiceMethodElements.getType(serviceMethod));
		}
		
		for (Multiset.Entry<ServiceMethodType> entry : multiset.entrySet()) {
			if (entry.getCount() > 1) {
				createProblem(DataServicesExposureProblem.INCONSISTENT, "More than a '%s' Service Method specified", entry.getElement()).add();
			}
		}
		
	}
}
