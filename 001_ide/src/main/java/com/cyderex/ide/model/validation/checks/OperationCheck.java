/*
 * Runs the Problems/Problems.groovy script stored in the directory of each operation's type. The
 * operation is added to the script's base variables under the name component; the filter selects
 * only operations.
 */
package com.cyderex.ide.model.validation.checks;

import com.cyderex.model.elements.OperationElements;

import groovy.lang.Binding;

import java.io.File;

import org.dom4j.Element;

public class OperationCheck extends AbstractPluginCheck {
	public boolean filterXMLElement(Element el) {
		return OperationElements.is(el);
	}

	@Override
	protected File getScriptFile(Element element) {
        String type = OperationElements.getType(element);
        File dir = explorer.operationTypes().getDirectory(type);
        return new File(dir, "Problems/Problems.groovy");
	}
	
	@Override
	protected void declareScriptVariables(Binding binding, Element element) {
		super.declareScriptVariables(binding, element);
		binding.setVariable("component", element);
	}
}
