/*
 * Validates a Module element by forbidding it from being either end of a navigation or a data
 * flow. The four directions are tested independently, so one module can collect up to four
 * problems: INVALID for outgoing flows and REFERENCE_ILLEGAL for incoming ones.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.collect.Iterables;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.ModuleElements;

import org.dom4j.Element;

/**
 * Check that a {@link Module} cannot be source or target of any navigation or data flow
 * {@link FlowModelElement}.
 */
public class FlowCardinalityForModuleCheck extends AbstractIfmlCheck {

    public FlowCardinalityForModuleCheck() {
        super("Module");
    }

    @Override
    protected void doCheck(Element invocation) {
        // The name is fetched once and shared by all four messages.
        String name = ModuleElements.getName(invocation);
        // navigation
        if(!Iterables.isEmpty(ModuleElements.getOutgoingFlows(invocation, FlowType.NAVIGATION))) {
            createProblem(StructureProblem.INVALID, "The module %s can not be source of a navigation flow", name)
                    .add();
        }
        if(!Iterables.isEmpty(ModuleElements.getIncomingFlows(invocation, FlowType.NAVIGATION))) {
            // Incoming flows are reported as an illegal reference rather than as an invalid
            // structure, so the problem kind tells which end of the flow breaks the rule.
            createProblem(StructureProblem.REFERENCE_ILLEGAL, "The module %s can not be target of a navigation flow",
                    name).add();
        }
        // data
        if(!Iterables.isEmpty(ModuleElements.getOutgoingFlows(invocation, FlowType.DATA))) {
            createProblem(StructureProblem.INVALID, "The module %s can not be source of a data flow", name).add();
        }
        if(!Iterables.isEmpty(ModuleElements.getIncomingFlows(invocation, FlowType.DATA))) {
            createProblem(StructureProblem.REFERENCE_ILLEGAL, "The module %s can not be target of a data flow", name)
                    .add();
        }
    }

}
