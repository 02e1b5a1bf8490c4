/*
 * Fills a new condition-event action definition: the existing success port is renamed "False", the
 * error port is renamed "Error", and a second success port definition named "True" is added
 * through the inherited addPortDefinition, so the action ends with True, False and Error outcomes.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IActionPortDefinition;
import com.cyderex.ide.model.ISuccessPortDefinition;

final class ConditionEventActionDefinitionFiller extends AddActionDefinitionWithTypeCommand.AbstractActionDefinitionFiller {

	@Override
	public void fill(IActionDefinition actionDefinition, IMFRootElement rootElement) {
		((MFElement) actionDefinition.selectSingleElement("SuccessPortDefinition")).setAttribute("name", "False");
		((MFElement) actionDefinition.selectSingleElement("ErrorPortDefinition")).setAttribute("name", "Error");
		IActionPortDefinition trueSuccessPortDefinition = addPortDefinition(ISuccessPortDefinition.class, actionDefinition, -270, rootElement);
		((MFElement) trueSuccessPortDefinition).setAttribute("name", "True");
	}

}
