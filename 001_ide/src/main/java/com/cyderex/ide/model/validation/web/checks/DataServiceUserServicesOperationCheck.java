/*
 * Accepts a UserServiceOperation in data-service projects only when its type matches the attribute
 * value of LOGIN, REGISTER or UPDATE. A missing or empty type gives REFERENCE_MISSING, and any
 * other value gives VALUE_INVALID, naming that value.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Strings;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.model.ProjectType;
import com.cyderex.model.domain.UserServiceOperationType;

import org.dom4j.Element;

public class DataServiceUserServicesOperationCheck extends AbstractWebCheck {

	public DataServiceUserServicesOperationCheck() {
		super("UserServiceOperation");
	}

	@Override
	protected void doCheck(Element userServiceOperation) {
		if (!ProjectType.DATASERVICE.equals(explorer.getProjectType())) {
			return;
		}
		
		String type = userServiceOperation.attributeValue("type");
		if (Strings.isNullOrEmpty(type)) {
			createProblem(StructureProblem.REFERENCE_MISSING, "Unspecified user service type").add();
			return;
		}
		
		// Each match is exact and case-sensitive, and a match ends the check without a problem.
		if (UserServiceOperationType.LOGIN.getAttributeValue().equals(type)) {
			return;
		}

		if (UserServiceOperationType.REGISTER.getAttributeValue().equals(type)) {
			return;
		}

		if (UserServiceOperationType.UPDATE.getAttributeValue().equals(type)) {
			return;
		}
		
		
		createProblem(StructureProblem.VALUE_INVALID, "Invalid user service operation type '%s'", type).add();
	}	
}
