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
 * Validates a Toolbar. It allows at most one BackEvent, no OnSubmitEvent, no outgoing navigation
 * flow, and no data flow in either direction. Incoming navigation flows are not rejected here.
 */
public class CardinalityForToolbarCheck extends AbstractMobileCheck {

	public CardinalityForToolbarCheck() {
		super("Toolbar");
	}

	@Override
	protected void doCheck(Element toolbar) {
		String name = MElements.getName(toolbar);

		// verify the boundary events
		Element eventsBag = Elements.selectSingleElement(toolbar, "Events");
		// Without an Events child no event rule applies, but the flow checks below still run.
		if (eventsBag != null) {
			// collect the on submit events, which the toolbar must not have
			List<Element> onSubmitEvents = Elements.selectElements(eventsBag, "OnSubmitEvent");
			
			// check that the toolbar has no more than one back event
			List<Element> backEvents = Elements.selectElements(eventsBag, "BackEvent");
			// One back event is allowed, and two or more raise a single EXCESS problem.
			if (backEvents.size() > 1) {
				createProblem(StructureProblem.EXCESS, "The Toolbar '%s' can not have more than one 'Back Event'.", name).add();
			}
			if (!onSubmitEvents.isEmpty()) {
				createProblem(StructureProblem.INVALID, "The Toolbar '%s' can not have 'On Submit Events'.", name).add();
			}
		}	

		// check that the toolbar does not have outgoing navigation flows
		Iterable<Element> outgoingNav = MElements.getOutgoingFlows(toolbar,
				FlowType.NAVIGATION);
		if (!Iterables.isEmpty(outgoingNav)) {
			createProblem(StructureProblem.INVALID,
					"The Toolbar '%s' can not be source of a navigation flow", name).add();
		}
		
		// check that the toolbar does not have outgoing data flows
		Iterable<Element> outgoingData = MElements.getOutgoingFlows(toolbar,
				FlowType.DATA);
		if (!Iterables.isEmpty(outgoingData)) {
			createProblem(StructureProblem.INVALID,
					"The Toolbar '%s' can not be source of a data flow", name).add();
		}
		
		// check that the toolbar does not have incoming data flows
		Iterable<Element> incomingData = MElements.getIncomingFlows(toolbar,
				FlowType.DATA);
		if (!Iterables.isEmpty(incomingData)) {
			createProblem(StructureProblem.REFERENCE_ILLEGAL,
					"The Toolbar '%s' can not be target of a data flow", name).add();
		}
		
	}
}
