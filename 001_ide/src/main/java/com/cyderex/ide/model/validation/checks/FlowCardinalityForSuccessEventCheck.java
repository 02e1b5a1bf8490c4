package com.cyderex.ide.model.validation.checks;

import com.google.common.collect.Iterables;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.ChainComponentElements;
import com.cyderex.model.elements.EventElements;

import org.dom4j.Element;

/**
 * Checks that a {@link SuccessEvent} can not be target of any navigation, data, success and error flow
 * model element, nor source of an error flow or of more than one success flow. Moreover, inside of a
 * {@link ChainComponent} definition it can not be source of more than one navigation flow.
 */
public class FlowCardinalityForSuccessEventCheck extends AbstractIfmlCheck {

    public FlowCardinalityForSuccessEventCheck() {
        super("SuccessEvent");
    }

	/**
	 * Incoming flows of every type are rejected. Outgoing error flows are rejected, outgoing
	 * success flows are limited to one, and outgoing data flows are not examined.
	 */
	@Override
	protected void doCheck(Element successEvent) {
		// navigation target
		String name = EventElements.getName(successEvent);
		if(!Iterables.isEmpty(EventElements.getIncomingFlows(successEvent, FlowType.NAVIGATION))) {
            createProblem(StructureProblem.REFERENCE_ILLEGAL, "The Success Event %s can not be target of a navigation flow", name)
                    .add();
        }       
		// navigation source
		if(ChainComponentElements.is(successEvent.getParent().getParent()) 
				&& Iterables.size(EventElements.getOutgoingFlows(successEvent, FlowType.NAVIGATION))>1) {
            createProblem(StructureProblem.EXCESS, "The Success Event %s can not be source of more than a navigation flow", name)
                    .add();
        }
		// data target
		if(!Iterables.isEmpty(EventElements.getIncomingFlows(successEvent, FlowType.DATA))) {
            createProblem(StructureProblem.REFERENCE_ILLEGAL, "The Success Event %s can not be target of a data flow", name)
                    .add();
        }
		// success port target
		if(!Iterables.isEmpty(EventElements.getIncomingFlows(successEvent, FlowType.SUCCESS))) {
            createProblem(StructureProblem.REFERENCE_ILLEGAL, "The Success Event %s can not be target of a success flow",
                    name).add();
        }
		// success port source
		if(Iterables.size(EventElements.getOutgoingFlows(successEvent, FlowType.SUCCESS))>1) {
            createProblem(StructureProblem.EXCESS, "The Success Event %s can not be source of more than a success flow", name)
                    .add();
        }
		// error port target
		if(!Iterables.isEmpty(EventElements.getIncomingFlows(successEvent, FlowType.ERROR))) {
            createProblem(StructureProblem.REFERENCE_ILLEGAL, "The Success Event %s can not be target of a error flow", name)
                    .add();
        }
		// error port source
		if(!Iterables.isEmpty(EventElements.getOutgoingFlows(successEvent, FlowType.ERROR))) {
            createProblem(StructureProblem.INVALID, "The Success Event %s can not be source of a error flow", name)
                    .add();
        }
	}

}
