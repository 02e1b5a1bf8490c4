/*
 * Forbids an input port from being the source of navigation or data flows, one INVALID problem per
 * type present; incoming flows and other outgoing types are not checked here.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.collect.Iterables;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.InputPortElements;

import org.dom4j.Element;

public class FlowCardinalityForInputPortCheck extends AbstractIfmlCheck {

	public FlowCardinalityForInputPortCheck() {
		super("InputPort");
	}

	@Override
	protected void doCheck(Element inputPort) {
		final String name = InputPortElements.getName(inputPort);
		// Any outgoing flow of the type counts, so two navigation flows give one problem, not two.
		if (!Iterables.isEmpty(InputPortElements.getOutgoingFlows(inputPort, FlowType.NAVIGATION))) {
			createProblem(StructureProblem.INVALID, "The Input Port %s can not be source of a navigation flow", name).add();
		}
		if (!Iterables.isEmpty(InputPortElements.getOutgoingFlows(inputPort, FlowType.DATA))) {
			createProblem(StructureProblem.INVALID, "The Input Port %s can not be source of a data flow", name).add();
		}
	}
}
