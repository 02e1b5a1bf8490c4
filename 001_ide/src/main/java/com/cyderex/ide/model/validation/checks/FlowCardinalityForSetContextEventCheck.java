package com.cyderex.ide.model.validation.checks;

import com.google.common.collect.Iterables;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.ActionDefinitionElements;
import com.cyderex.model.elements.EventElements;

import org.dom4j.Element;

/**
 * Check that a {@link SetContextEvent} can not be source of any navigation or error flow model element,
 * of more than one success flow, and that outside of a {@link ActionDefinition} it cannot source any data
 * flow model element.
 */
public class FlowCardinalityForSetContextEventCheck extends AbstractIfmlCheck {

    public FlowCardinalityForSetContextEventCheck() {
        super("SetContextEvent");
    }

	/**
	 * Incoming flows are not examined; only outgoing navigation, data, success and error flows
	 * are.
	 */
	@Override
	protected void doCheck(Element setCtxEvent) {
		String name = EventElements.getName(setCtxEvent);
		// navigation source
		if(!Iterables.isEmpty(EventElements.getOutgoingFlows(setCtxEvent, FlowType.NAVIGATION))) {
            createProblem(StructureProblem.INVALID, "The Set Context Event %s can not be source of a navigation flow",
                    name).add();
        }       
		// data source outside action definition
		if(!ActionDefinitionElements.is(setCtxEvent.getParent().getParent())
				&& !Iterables.isEmpty(EventElements.getOutgoingFlows(setCtxEvent, FlowType.DATA))) {
            createProblem(StructureProblem.INVALID,
                    "The Set Context Event %s can not be source of a data flow outside of an action definition", name)
                    .add();
        }
		// success port source - keep
		if(Iterables.size(EventElements.getOutgoingFlows(setCtxEvent, FlowType.SUCCESS))>1) {
            createProblem(StructureProblem.EXCESS, "The Set Context Event %s can not be source of more than a success flow",
                    name).add();
        }
		// error port source
		if(!Iterables.isEmpty(EventElements.getOutgoingFlows(setCtxEvent, FlowType.ERROR))) {
            createProblem(StructureProblem.INVALID, "The Set Context Event %s can not be source of an error flow",
                    name).add();
        }
	}

}
