/*
 * Fills a new action definition with a fixed set of parameters. Three are added to its input port
 * definition and four to its success port definition, each through the inherited addParameter with
 * the given root element.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.ISuccessPortDefinition;

final class DistributionPolicyActionDefinitionFiller extends AddActionDefinitionWithTypeCommand.AbstractActionDefinitionFiller {
	@Override public void fill(IActionDefinition actionDefinition, IMFRootElement rootElement) {
		// The child is found by element name, and the cast expects it to be an input port
		// definition.
		IInputPortDefinition inputPortDefinition = (IInputPortDefinition) actionDefinition.selectSingleElement("InputPortDefinition");
		addParameter(inputPortDefinition, "previousRoleOid", rootElement);
		addParameter(inputPortDefinition, "previousUserOid", rootElement);
		addParameter(inputPortDefinition, "taskOid", rootElement);
		// The child is found by element name, and the cast expects it to be a success port
		// definition.
		ISuccessPortDefinition successPortDefinition = (ISuccessPortDefinition) actionDefinition.selectSingleElement("SuccessPortDefinition");
		addParameter(successPortDefinition, "candidateUserOids", rootElement);
		addParameter(successPortDefinition, "fallbackPolicy", rootElement);
		addParameter(successPortDefinition, "roleOid", rootElement);
		addParameter(successPortDefinition, "userOid", rootElement);
	}
}
