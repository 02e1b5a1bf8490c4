package com.cyderex.ide.model.validation.checks;

import com.google.common.collect.Iterables;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.ViewComponentElements;

import org.dom4j.Element;

/**
 * Check that a {@link ViewComponent} is never source of a navigation {@link FlowModelElement}, and that it
 * is target of a navigation or data {@link FlowModelElement} or source of a data {@link FlowModelElement}
 * only if the {@link ViewComponentDefinition} allows it.
 */
public class FlowCardinalityForViewComponentCheck extends AbstractIfmlCheck {

    /**
     * Selects any element ViewComponentElements recognizes, not a fixed element name, so every
     * component type passes through doCheck.
     */
    public boolean filterXMLElement(Element element) {
        return ViewComponentElements.is(element);
    }

    @Override
    protected void doCheck(Element component) {
        Element compDef =
                explorer.viewComponentTypes().getDefinition(ViewComponentElements.getType(component));
        String name = ViewComponentElements.getName(component);
        
        // A component whose type has no definition gets no problem at all, not even for navigation
        // sources.
        if(compDef==null){
            return;
        }
        
        // navigation source
        if(!Iterables.isEmpty(ViewComponentElements.getOutgoingFlows(component, FlowType.NAVIGATION))) {
            createProblem(StructureProblem.INVALID, "The view component %s can not be source of a navigation flow", name)
                    .add();
        }
        // navigation target
        if(!Iterables.isEmpty(ViewComponentElements.getIncomingFlows(component, FlowType.NAVIGATION))
                && !"true".equals(compDef.attributeValue("navigationFlowTarget"))) {
            createProblem(StructureProblem.REFERENCE_ILLEGAL,
                    "The view component %s can not be target of a navigation flow", name).add();
        }
        // data source
        if(!Iterables.isEmpty(MElements.getOutgoingFlows(component, FlowType.DATA))
                && !"true".equals(compDef.attributeValue("dataFlowSource"))) {
            createProblem(StructureProblem.INVALID, "The view component %s can not be source of a data flow", name)
                    .add();
        }
        // data target
        if(!Iterables.isEmpty(MElements.getIncomingFlows(component, FlowType.DATA))
                && !"true".equals(compDef.attributeValue("dataFlowTarget"))) {
            createProblem(StructureProblem.REFERENCE_ILLEGAL, "The view component %s can not be target of a data flow",
                    name).add();
        }

    }

}
