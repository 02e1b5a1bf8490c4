/*
 * Flags an Action element whose definition reference resolves to an element that is not an action
 * definition. The problem names both the action and the referenced element.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.base.Optional;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.model.elements.ActionDefinitionElements;
import com.cyderex.model.elements.ActionElements;

import org.dom4j.Element;

public class ActionDefinitionRefCheck extends AbstractIfmlCheck {

	public ActionDefinitionRefCheck() {
		super("Action");
	}

	@Override
	protected void doCheck(Element action) {
		Optional<Element> definitionOpt = explorer.getByIdOptional(action, "definition");
		// An absent or unresolved definition reference is not reported by this check.
		if (!definitionOpt.isPresent()) {
			return;
		}
		Element definition = definitionOpt.get();
		if (ActionDefinitionElements.is(definition)) {
			return;
		}
		createProblem(StructureProblem.REFERENCE_ILLEGAL, "The Action %s cannot reference the %s.", ActionElements.getName(action),
				ActionDefinitionElements.getName(definition)).add();
	}
}
