/*
 * Validates an OutputPort element. It may not receive navigation or data flows, and it may emit at
 * most one navigation flow. Each rule is tested on its own, so one port can collect several
 * problems.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.collect.Iterables;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.OutputPortElements;

import org.dom4j.Element;

/**
 * Checks that an {@link OutputPort} is not target of any navigation or data flow and is source of at most
 * one navigation flow {@link FlowModelElement}.
 */
public class FlowCardinalityForOutputPortCheck extends AbstractIfmlCheck {

    public FlowCardinalityForOutputPortCheck() {
        super("OutputPort");
    }

	@Override
	protected void doCheck(Element outputPort) {
		// The name is fetched once and reused by every message below.
		String name = OutputPortElements.getName(outputPort);
        // target
		if(!Iterables.isEmpty(OutputPortElements.getIncomingFlows(outputPort, FlowType.NAVIGATION))) {
            createProblem(StructureProblem.REFERENCE_ILLEGAL, "The Output Port %s can not be target of a navigation flow", name)
                    .add();
        }       
		// source
		if(Iterables.size(OutputPortElements.getOutgoingFlows(outputPort, FlowType.NAVIGATION))>1){
            // Fires only for a count above one: zero or one outgoing navigation flow passes, and
            // two give one EXCESS problem.
            createProblem(StructureProblem.EXCESS, "The Output Port %s can not be source of more than one navigation flow", name)
                    .add();
        }
		if(!Iterables.isEmpty(OutputPortElements.getIncomingFlows(outputPort, FlowType.DATA))) {
            createProblem(StructureProblem.REFERENCE_ILLEGAL, "The Output Port %s can not be target of a data flow", name)
                    .add();
        }
	}
	
}
