/*
 * Validates a LandingEvent element: it may not receive navigation or data flows, and it may emit
 * at most one navigation flow. Each broken rule adds its own problem, REFERENCE_ILLEGAL for an
 * incoming flow and EXCESS for too many outgoing ones.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.collect.Iterables;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.EventElements;

import org.dom4j.Element;

/**
 * Check that a {@link LandingEvent} is not target of any navigation or data flow and is source of at most
 * one navigation flow.
 */
public class FlowCardinalityForLandingEventCheck extends AbstractIfmlCheck {

    public FlowCardinalityForLandingEventCheck() {
        super("LandingEvent");
    }

	@Override
	protected void doCheck(Element landing) {
		// target
		if(!Iterables.isEmpty(EventElements.getIncomingFlows(landing,FlowType.NAVIGATION))) {
            // The name comes straight from the element's name attribute; dom4j returns null when
            // it is absent, and the message then shows "null".
            createProblem(StructureProblem.REFERENCE_ILLEGAL, "The landing event %s can not be target of a navigation flow",
                    landing.attributeValue("name")).add();
        }
		// source
		if(Iterables.size(EventElements.getOutgoingFlows(landing,FlowType.NAVIGATION))>1) {
            // Reached only when Iterables.size counts two or more flows, so zero or one outgoing
            // navigation flow passes; three flows still give a single EXCESS problem.
            createProblem(StructureProblem.EXCESS, "The landing event %s can not be source of more than one navigation flow",
                    landing.attributeValue("name")).add();
        }
		if(!Iterables.isEmpty(EventElements.getIncomingFlows(landing,FlowType.DATA))) {
            createProblem(StructureProblem.REFERENCE_ILLEGAL, "The landing event %s can not be target of a data flow",
                    landing.attributeValue("name")).add();
        }
	}

}
