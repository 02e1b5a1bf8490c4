/*
 * Reports an operation or view component whose type has no definition in the explorer's matching
 * type registry.
 */
package com.cyderex.ide.model.validation.checks;

import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.DependencyProblem;
import com.cyderex.model.elements.OperationElements;
import com.cyderex.model.elements.ViewComponentElements;

import org.dom4j.Element;

public class ComponentDefinitionCheck extends AbstractIfmlCheck {
	/**
	 * Limits the check to operations and view components.
	 */
	public boolean filterXMLElement(Element element) {
		return OperationElements.is(element)
				|| ViewComponentElements.is(element);
	}

	@Override
	protected void doCheck(Element checkElem) {
		Element compDef = null;
		String name = checkElem.attributeValue("name");
		if(ViewComponentElements.is(checkElem)) {
			// A type the registry rejects with IllegalArgumentException is treated like a missing
			// definition: compDef stays null and is reported below.
			try {
				compDef = explorer.viewComponentTypes().getDefinition(
					ViewComponentElements.getType(checkElem));
			} catch (IllegalArgumentException e) {
			}
		} else if(OperationElements.is(checkElem)) {
			try {
				compDef = explorer.operationTypes().getDefinition(OperationElements.getType(checkElem));
			} catch (IllegalArgumentException e) {
			}
		}		
		// An element of neither kind also reaches this point with a null definition and is
		// reported the same way.
		if (compDef == null) {
			createProblem(
					DependencyProblem.COMPONENT_DEFINITION,
					"The component %s belongs to an unrecognized component type.",
					name).add();
		}
	}
}
