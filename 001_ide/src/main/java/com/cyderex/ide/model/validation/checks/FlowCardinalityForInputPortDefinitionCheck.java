/*
 * Enforces flow cardinality for an input port definition. It may not be the target of navigation,
 * data, success or error flows, nor the source of an error flow, and may be the source of at most
 * one success flow. The limit of one outgoing navigation flow depends on the parent: it applies
 * inside an action definition, and inside a hybrid module definition only when that parent's
 * contentPage is missing or empty.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.ActionDefinitionElements;
import com.cyderex.model.elements.HybridModuleDefinitionElements;
import com.cyderex.model.elements.PortDefinitionElements;

import org.dom4j.Element;

public class FlowCardinalityForInputPortDefinitionCheck extends AbstractIfmlCheck {

	public FlowCardinalityForInputPortDefinitionCheck() {
		super("InputPortDefinition");
	}

	@Override
	protected void doCheck(Element inputPortDefinition) {
		final String name = PortDefinitionElements.getName(inputPortDefinition);

		if (ActionDefinitionElements.is(inputPortDefinition.getParent())
				&& Iterables.size(PortDefinitionElements.getOutgoingFlows(inputPortDefinition, FlowType.NAVIGATION)) > 1) {
			createProblem(StructureProblem.EXCESS, "The input port definition %s can not be source of more than one navigation flow if used inside an action definition", name).add();
		}
		// A hybrid module definition with a non-empty contentPage lifts the limit. Example: no
		// contentPage and two outgoing navigation flows give one EXCESS problem, while with
		// contentPage set the same two flows pass.
		if (HybridModuleDefinitionElements.is(inputPortDefinition.getParent())
				&& Strings.isNullOrEmpty(inputPortDefinition.getParent().attributeValue("contentPage"))
				&& Iterables.size(PortDefinitionElements.getOutgoingFlows(inputPortDefinition, FlowType.NAVIGATION)) > 1) {
			createProblem(StructureProblem.EXCESS, "The input port definition %s can not be source of more than one navigation flow if used inside a hybrid module definition without content page", name).add();
		}
		// From here on the rules hold whatever the parent is.
		if (!Iterables.isEmpty(PortDefinitionElements.getIncomingFlows(inputPortDefinition,	FlowType.NAVIGATION))) {
			createProblem(StructureProblem.REFERENCE_ILLEGAL, "The input port definition %s can not be target of a navigation flow", name).add();
		}
		if (!Iterables.isEmpty(PortDefinitionElements.getIncomingFlows(inputPortDefinition, FlowType.DATA))) {
			createProblem(StructureProblem.REFERENCE_ILLEGAL, "The input port definition %s can not be target of a data flow", name).add();
		}
		if (!Iterables.isEmpty(PortDefinitionElements.getIncomingFlows(inputPortDefinition, FlowType.SUCCESS))) {
			createProblem(StructureProblem.REFERENCE_ILLEGAL, "The input port definition %s can not be target of a success flow", name).add();
		}
		// One outgoing success flow is allowed, and zero also passes.
		if (Iterables.size(PortDefinitionElements.getOutgoingFlows(inputPortDefinition, FlowType.SUCCESS))>1) {
			createProblem(StructureProblem.EXCESS, "The input port definition %s can not be source of more than 1 success flow", name).add();
		}
		if (!Iterables.isEmpty(PortDefinitionElements.getIncomingFlows(inputPortDefinition, FlowType.ERROR))) {
			createProblem(StructureProblem.REFERENCE_ILLEGAL, "The input port definition %s can not be target of an error flow", name).add();
		}
		if (!Iterables.isEmpty(PortDefinitionElements.getOutgoingFlows(inputPortDefinition, FlowType.ERROR))) {
			createProblem(StructureProblem.INVALID, "The input port definition %s can not be source of an error flow", name).add();
		}
	}
}
