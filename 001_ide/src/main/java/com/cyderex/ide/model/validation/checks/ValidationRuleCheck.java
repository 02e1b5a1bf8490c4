/*
 * Runs the Problems/Problems.groovy script found in the directory of each validation rule's type.
 * The rule is added to the script's base variables under the name element; the filter selects only
 * validation rules.
 */
package com.cyderex.ide.model.validation.checks;

import com.cyderex.model.elements.ValidationRuleElements;

import groovy.lang.Binding;

import java.io.File;

import org.dom4j.Element;

public class ValidationRuleCheck extends AbstractPluginCheck {
	public boolean filterXMLElement(Element el) {
		return ValidationRuleElements.is(el);
	}

	@Override
	protected File getScriptFile(Element element) {
        String type = ValidationRuleElements.getType(element);
        File dir = explorer.validationRuleTypes().getDirectory(type);
        return new File(dir, "Problems/Problems.groovy");
	}
	
	@Override
	protected void declareScriptVariables(Binding binding, Element element) {
		super.declareScriptVariables(binding, element);
		binding.setVariable("element", element);
	}
}
