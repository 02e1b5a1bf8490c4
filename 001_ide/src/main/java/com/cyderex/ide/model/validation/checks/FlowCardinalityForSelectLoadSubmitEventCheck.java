package com.cyderex.ide.model.validation.checks;

import com.google.common.collect.Iterables;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.EventElements;

import java.util.Collections;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Check that a {@link OnSelectEvent}, a {@link OnLoadEvent} and a {@link OnSubmitEvent} can not be target of
 * any navigation and data flow nor source of a data flow, and reports a problem if more than one navigation
 * flow output.
 */
public class FlowCardinalityForSelectLoadSubmitEventCheck extends AbstractIfmlCheck {
    /**
     * One check instance serves all three event element names; the set is wrapped unmodifiable so
     * the shared static cannot be altered.
     */
    private final static Set<QName> QNAMES = Collections.unmodifiableSet(toQNames("OnLoadEvent", "OnSelectEvent", "OnSubmitEvent"));


    public FlowCardinalityForSelectLoadSubmitEventCheck() {
        super(QNAMES);
    }

    @Override
    protected void doCheck(Element event) {
        // The first %s in each message receives the element's own name (OnLoadEvent, OnSelectEvent
        // or OnSubmitEvent) and the second the event's model name, so messages tell the three
        // kinds apart.
        String name = EventElements.getName(event);
        // navigation target
        if(!Iterables.isEmpty(EventElements.getIncomingFlows(event, FlowType.NAVIGATION))) {
            createProblem(StructureProblem.REFERENCE_ILLEGAL, "The %s event %s can not be target of a navigation flow",
                    event.getName(), name).add();
        }
        // A single outgoing navigation flow is allowed; only two or more are reported.
        if(Iterables.size(EventElements.getOutgoingFlows(event, FlowType.NAVIGATION)) > 1) {
            createProblem(StructureProblem.EXCESS, "The %s event %s can not be source of more than one navigation flows",
                    event.getName(), name).add();
        }
        if(!Iterables.isEmpty(EventElements.getIncomingFlows(event, FlowType.DATA))) {
            createProblem(StructureProblem.REFERENCE_ILLEGAL, "The %s event %s can not be target of a data flow",
                    event.getName(), name).add();
        }
        if(!Iterables.isEmpty(EventElements.getOutgoingFlows(event, FlowType.DATA))) {
            createProblem(StructureProblem.INVALID, "The %s event %s can not be source of a data flow", event.getName(),
                    name).add();
        }
    }

}
