package com.cyderex.ide.model.validation.mobile.checks;

import com.google.common.collect.Iterables;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.mobile.AbstractMobileCheck;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.MElements;

import java.util.List;

import org.dom4j.Element;

/**
 * Validates a ScreenSet. It may have no boundary events and no navigation or data flow in either
 * direction. Each rule is reported on its own, so one screen set can get several problems.
 */
public class CardinalityForScreenSetCheck extends AbstractMobileCheck {

	public CardinalityForScreenSetCheck() {
		super("ScreenSet");
	}

	@Override
	protected void doCheck(Element screenSet) {
		String name = MElements.getName(screenSet);

		// verify if the screen set has boundary events
		Element eventsBag = Elements.selectSingleElement(screenSet, "Events");
		if (eventsBag != null) {
			List<Element> onSelectEvents = Elements.selectElements(eventsBag, "OnSelectEvent");
			List<Element> onSubmitEvents = Elements.selectElements(eventsBag, "OnSubmitEvent");
			List<Element> backEvents = Elements.selectElements(eventsBag, "BackEvent");

			// Any number of events of any of the three kinds raises a single problem, not one per
			// event.
			if (!onSelectEvents.isEmpty() || !onSubmitEvents.isEmpty()
					|| !backEvents.isEmpty()) {
				createProblem(StructureProblem.INVALID,
						"The ScreenSet '%s' can not have boundary events.", name).add();
			}	
		}
		
		// check that the screen set does not have outgoing navigation flows
		Iterable<Element> outgoingNav = MElements.getOutgoingFlows(screenSet,
				FlowType.NAVIGATION);
		if (!Iterables.isEmpty(outgoingNav)) {
			createProblem(StructureProblem.INVALID,
					"The ScreenSet '%s' can not be source of a navigation flow", name).add();
		}

		// check that the screen set does not have incoming navigation flows
		Iterable<Element> incomingNav = MElements.getIncomingFlows(screenSet,
				FlowType.NAVIGATION);
		if (!Iterables.isEmpty(incomingNav)) {
			// Incoming flows are reported as illegal references, while outgoing flows are reported
			// as invalid structure.
			createProblem(StructureProblem.REFERENCE_ILLEGAL,
					"The ScreenSet '%s' can not be target of a navigation flow", name).add();
		}
		
		// check that the screen set does not have outgoing data flows
		Iterable<Element> outgoingData = MElements.getOutgoingFlows(screenSet,
				FlowType.DATA);
		if (!Iterables.isEmpty(outgoingData)) {
			createProblem(StructureProblem.INVALID,
					"The ScreenSet '%s' can not be source of a data flow", name).add();
		}
		
		// check that the screen set does not have incoming data flows
		Iterable<Element> incomingData = MElements.getIncomingFlows(screenSet,
				FlowType.DATA);
		if (!Iterables.isEmpty(incomingData)) {
			createProblem(StructureProblem.REFERENCE_ILLEGAL,
					"The ScreenSet '%s' can not be target of a data flow", name).add();
		}
		
	}
}
