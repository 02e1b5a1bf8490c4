/*
 * Validates an operation's incoming and outgoing flows against its operation type definition.
 * doCheck reads the source, multiplicity and target flags for data, success and error flows and
 * passes each set to checkByFlowType, which reports forbidden sources, too many outgoing flows and
 * forbidden targets.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.collect.Iterables;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.OperationElements;

import org.dom4j.Element;

/**
 * Check the cardinality of the flow in/out through an {@link EditableOperation}.
 * Cardinality depends from the {@link OperationTypeDefinition}.
 */
public class FlowCardinalityForOperationCheck extends AbstractIfmlCheck {

    public boolean filterXMLElement(Element element) {
        return OperationElements.is(element);
    }

    @Override
    protected void doCheck(Element operation) {
        // Without a definition for the operation's type there are no flags to compare against, so
        // no problem is raised.
        Element opDef = explorer.operationTypes().getDefinition(OperationElements.getType(operation));
        if(opDef==null) {
            return;
        }

        // Data flows have no multiplicity attribute, so true is passed. Multiple outgoing data
        // flows are then allowed whenever dataFlowSource is "true"; a missing attribute reads as
        // null and counts as false.
        checkByFlowType(operation,FlowType.DATA,
                "true".equals(opDef.attributeValue("dataFlowSource")),
                true,
                "true".equals(opDef.attributeValue("dataFlowTarget")));
        checkByFlowType(operation,FlowType.SUCCESS,
                "true".equals(opDef.attributeValue("successFlowSource")),
                "true".equals(opDef.attributeValue("multipleSuccessFlowCardinality")),
                "true".equals(opDef.attributeValue("successFlowTarget")));
        checkByFlowType(operation,FlowType.ERROR,
                "true".equals(opDef.attributeValue("errorFlowSource")),
                "true".equals(opDef.attributeValue("multipleErrorFlowCardinality")),
                "true".equals(opDef.attributeValue("errorFlowTarget")));

    }

    private void checkByFlowType(Element operation, FlowType flowType, boolean canBeSource,
            boolean supportMultipleFlowCardinality, boolean canBeTarget) {
        String name = OperationElements.getName(operation);

        supportMultipleFlowCardinality = canBeSource && supportMultipleFlowCardinality;

        // With all three permissions granted no count can fail, so the flows are not fetched.
        if(canBeSource && supportMultipleFlowCardinality && canBeTarget) {
            return;
        }
        // source
        Iterable<Element> outgoingSuccessFlows = OperationElements.getOutgoingFlows(operation,flowType);
        if(!canBeSource && !Iterables.isEmpty(outgoingSuccessFlows)) {
            createProblem(StructureProblem.INVALID, "The operation %s can not be source of a %s flow", name,
                    flowType).add();
        } else if(!supportMultipleFlowCardinality && Iterables.size(outgoingSuccessFlows) > 1) {
            // Example: with successFlowSource "true", no multiplicity attribute and two outgoing
            // success flows, this gives EXCESS. With successFlowSource absent, the same flows give
            // only INVALID.
            createProblem(StructureProblem.EXCESS, "The operation %s can not be source of multiple %s flows", name,
                    flowType).add();
        }
        // target
        if(!canBeTarget && !Iterables.isEmpty(MElements.getIncomingFlows(operation,flowType))) {
            createProblem(StructureProblem.REFERENCE_ILLEGAL, "The operation %s can not be target of a %s flow", name,
                    flowType).add(); 
        }
    }

}
