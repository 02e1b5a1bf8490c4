/*
 * Enforces flow cardinality around an error event: it may not be the target of navigation, data,
 * success or error flows, may not be the source of a success flow, and may be the source of at
 * most one error flow. The limit of one outgoing navigation flow applies only when the event's
 * grandparent is a chain component.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.collect.Iterables;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.ChainComponentElements;
import com.cyderex.model.elements.EventElements;

import org.dom4j.Element;

/** 
 * Checks inputs and outputs of an error event
 */
public class FlowCardinalityForErrorEventCheck extends AbstractIfmlCheck {
	
	public FlowCardinalityForErrorEventCheck() {
		super("ErrorEvent");
	}

	@Override
	protected void doCheck(Element errorEvent) {
		final String name = EventElements.getName(errorEvent);
		if (!Iterables.isEmpty(EventElements.getIncomingFlows(errorEvent, FlowType.NAVIGATION))) {
			createProblem(StructureProblem.REFERENCE_ILLEGAL, "The Error Event %s can not be target of a navigation flow", name).add();
		}
		// The grandparent test guards the next if, which has no braces of its own; elsewhere any
		// number of outgoing navigation flows passes. Example: two outgoing navigation flows under
		// a chain component give one EXCESS problem.
		if(ChainComponentElements.is(errorEvent.getParent().getParent()))
			if(Iterables.size(EventElements.getOutgoingFlows(errorEvent, FlowType.NAVIGATION))>1) {
				createProblem(StructureProblem.EXCESS, "The Error Event %s can not be source of more than one navigation flow", name).add();
			}
		if (!Iterables.isEmpty(EventElements.getIncomingFlows(errorEvent, FlowType.DATA))) {
			createProblem(StructureProblem.REFERENCE_ILLEGAL, "The Error Event %s can not be target of a data flow", name).add();
		}
		if (!Iterables.isEmpty(EventElements.getIncomingFlows(errorEvent, FlowType.SUCCESS))) {
			createProblem(StructureProblem.REFERENCE_ILLEGAL, "The Error Event %s can not be target of a success flow", name).add();
		}
		if (!Iterables.isEmpty(EventElements.getOutgoingFlows(errorEvent, FlowType.SUCCESS))) {
			createProblem(StructureProblem.INVALID, "The Error Event %s can not be source of a success flow", name).add();
		}
		if (!Iterables.isEmpty(EventElements.getIncomingFlows(errorEvent, FlowType.ERROR))) {
			createProblem(StructureProblem.REFERENCE_ILLEGAL, "The Error Event %s can not be target of an error flow", name).add();
		}
		// Unlike the other limits, exceeding this one is reported as INVALID rather than EXCESS.
		if(Iterables.size(EventElements.getOutgoingFlows(errorEvent, FlowType.ERROR))>1) {
			createProblem(StructureProblem.INVALID, "The Error Event %s can not be source of more than one error flow", name).add();
		}
	}
}
