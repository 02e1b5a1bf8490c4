/*
 * Runs the Problems/Problems.groovy script found in the directory of each view component's type.
 * The component is added to the script's base variables under the name component; the filter
 * selects only view components.
 */
package com.cyderex.ide.model.validation.checks;

import com.cyderex.model.elements.ViewComponentElements;

import groovy.lang.Binding;

import java.io.File;

import org.dom4j.Element;

public class ViewComponentCheck extends AbstractPluginCheck {
	public boolean filterXMLElement(Element el) {
		return ViewComponentElements.is(el);
	}

	@Override
	protected File getScriptFile(Element element) {
        String type = ViewComponentElements.getType(element);
        File dir = explorer.viewComponentTypes().getDirectory(type);
        return new File(dir, "Problems/Problems.groovy");
	}
	
	@Override
	protected void declareScriptVariables(Binding binding, Element element) {
		super.declareScriptVariables(binding, element);
		binding.setVariable("component", element);
	}
}
