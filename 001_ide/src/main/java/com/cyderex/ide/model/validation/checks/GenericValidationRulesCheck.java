/*
 * Checks each validation rule element against the registered rule types. The rule's type is read
 * and its definition looked up, and an exception from either step is reported as a
 * COMPONENT_DEFINITION problem. The message names the rule and the type, which is still null if
 * reading the type itself failed.
 */
package com.cyderex.ide.model.validation.checks;

import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.DependencyProblem;
import com.cyderex.model.elements.ValidationRuleElements;

import org.dom4j.Element;

public class GenericValidationRulesCheck extends AbstractIfmlCheck {

	public boolean filterXMLElement(Element element) {
		return ValidationRuleElements.is(element);
	}

	@Override
	protected void doCheck(Element vRule) {
		String vRuleType = null;
		try {
			vRuleType = ValidationRuleElements.getType(vRule);
			// Only a thrown exception matters here; the returned definition is discarded.
			explorer.validationRuleTypes().getDefinition(vRuleType);

		}
		catch (Exception e) {
			//missing VRType
			createProblem(DependencyProblem.COMPONENT_DEFINITION, "The validation rule %s belongs to an unrecognized type: %s",
						  ValidationRuleElements.getName(vRule), vRuleType).add();
		}
	}
}
