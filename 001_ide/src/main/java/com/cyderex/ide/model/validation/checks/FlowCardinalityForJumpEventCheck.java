/*
 * Validates a JumpEvent element by rejecting any outgoing navigation or data flow. The two tests
 * are independent, so an event with both kinds of outgoing flow gets two INVALID problems.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.collect.Iterables;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.EventElements;

import org.dom4j.Element;

/**
 * Check that a {@link JumpEvent} can not be source of any navigation or data flow {@link FlowModelElement}.
 */
public class FlowCardinalityForJumpEventCheck extends AbstractIfmlCheck {

    public FlowCardinalityForJumpEventCheck() {
        super("JumpEvent");
    }

	@Override
	protected void doCheck(Element jump) {
		String name = EventElements.getName(jump);
        // Any non-empty result is an error, even a single flow, because no outgoing navigation
        // flow is allowed at all; incoming flows are not examined.
        if(!Iterables.isEmpty(EventElements.getOutgoingFlows(jump, FlowType.NAVIGATION))) {
            createProblem(StructureProblem.INVALID, "The jump event %s can not be source of a navigation flow", name)
                    .add();
        }
        if(!Iterables.isEmpty(EventElements.getOutgoingFlows(jump, FlowType.DATA))) {
            createProblem(StructureProblem.INVALID, "The jump event %s can not be source of a data flow", name)
                    .add();
        }       
	}

}
