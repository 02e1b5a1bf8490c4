/*
 * Forbids an action from being the source of success, error, navigation or data flows, raising one
 * INVALID problem for each flow type that has any outgoing flow.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.collect.Iterables;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.ActionElements;

import org.dom4j.Element;

public class FlowCardinalityForActionCheck extends AbstractIfmlCheck {

	public FlowCardinalityForActionCheck() {
		super("Action");
	}

	@Override
	protected void doCheck(Element action) {
		// Each test only asks whether the type has any outgoing flow, so three navigation flows
		// still give a single problem; incoming flows are not checked here. The name comes
		// straight from the raw name attribute.
		if (!Iterables.isEmpty(ActionElements.getOutgoingFlows(action, FlowType.SUCCESS))) {
			createProblem(StructureProblem.INVALID, "The action %s can not be source of a success flow", action.attributeValue("name")).add();
		}
		if (!Iterables.isEmpty(ActionElements.getOutgoingFlows(action, FlowType.ERROR))) {
			createProblem(StructureProblem.INVALID, "The action %s can not be source of an error flow", action.attributeValue("name")).add();
		}
		if (!Iterables.isEmpty(ActionElements.getOutgoingFlows(action, FlowType.NAVIGATION))) {
			createProblem(StructureProblem.INVALID, "The action %s can not be source of a navigation flow", action.attributeValue("name")).add();
		}
		if (!Iterables.isEmpty(ActionElements.getOutgoingFlows(action, FlowType.DATA))) {
			createProblem(StructureProblem.INVALID, "The action %s can not be source of a data flow", action.attributeValue("name")).add();
		}
	}
}
