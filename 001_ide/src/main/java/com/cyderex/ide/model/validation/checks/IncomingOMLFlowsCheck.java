/*
 * Flags chain components inside an action definition that have no incoming success or error flow.
 * filterXMLElement keeps chain components that are not side-placeable, are not a port definition
 * or Module, and have a closest action definition. doCheck then asks the interaction model for
 * entering SUCCESS or ERROR flows and adds a SUSPECT problem when there are none.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.collect.Iterables;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.InteractionProblem;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.ChainComponentElements;
import com.cyderex.model.elements.MElements;

import org.dom4j.Element;

public final class IncomingOMLFlowsCheck extends AbstractIfmlCheck {

	public boolean filterXMLElement(Element element) {
		if (!ChainComponentElements.is(element)) {
			return false;
		}
		if (ChainComponentElements.isSidePlaceable(element)) {
			return false;
		}

		// dom4j's qualified name includes any namespace prefix, so these comparisons match only
		// unprefixed element names.
		String qualifiedName = element.getQualifiedName();
		if ("InputPortDefinition".equals(qualifiedName)
				|| "OutputPortDefinition".equals(qualifiedName)
				|| "SuccessPortDefinition".equals(qualifiedName)
				|| "ErrorPortDefinition".equals(qualifiedName)
				|| "Module".equals(qualifiedName)) {
			return false;
		}
		if (!MElements.getClosestActionDefinition(element)
				.isPresent()) {
			return false;
		}
		return true;
	}

	@Override
	protected void doCheck(Element element) {
		if (Iterables.isEmpty(explorer.intModel().getEnteringFlows(
				element, FlowType.SUCCESS, FlowType.ERROR))) {
			createProblem(InteractionProblem.SUSPECT,
					"Unspecified incoming flows").add();
		}
	}
}
