/*
 * Checks a screen element: no OnSelectEvent or OnSubmitEvent in its Events, at most one BackEvent
 * there, and no outgoing navigation or data flow.
 */
package com.cyderex.ide.model.validation.mobile.checks;

import com.google.common.collect.Iterables;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.mobile.AbstractMobileCheck;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.MElements;

import java.util.List;

import org.dom4j.Element;

public class CardinalityForScreenCheck extends AbstractMobileCheck {

	public CardinalityForScreenCheck() {
		super("Screen");
	}

	@Override
	protected void doCheck(Element screen) {
		String name = MElements.getName(screen);
		Element eventsBag = Elements.selectSingleElement(screen, "Events");
		// A screen without an Events child skips the event rules, but the flow rules below still
		// run.
		if(eventsBag != null) {
			List<Element> onSelectEvents = Elements.selectElements(eventsBag, "OnSelectEvent");
			List<Element> onSubmitEvents = Elements.selectElements(eventsBag, "OnSubmitEvent");
			List<Element> backEvents = Elements.selectElements(eventsBag, "BackEvent");
			// One problem covers both event kinds, whatever their count.
			if(!onSelectEvents.isEmpty() || !onSubmitEvents.isEmpty()) {
				createProblem(StructureProblem.INVALID, 
						"The Screen '%s' can not have 'On Select Events' or 'On Submit Events'.", name).add();
			}
			if(backEvents.size() > 1) {
				createProblem(StructureProblem.EXCESS, "The Screen '%s' " +
						"can not have more than one 'Back Event'.", name).add();
			}
		}
		// Navigation and data flows are tested separately, so a screen with both gets two
		// problems.
		if(!Iterables.isEmpty(MElements.getOutgoingFlows(screen, new FlowType[]{FlowType.NAVIGATION}))) {
			createProblem(StructureProblem.INVALID, 
					"The Screen '%s' can not be source of a navigation flow", name).add();
		}
		if(!Iterables.isEmpty(MElements.getOutgoingFlows(screen, new FlowType[]{FlowType.DATA}))) {
			createProblem(StructureProblem.INVALID, 
					"The ScreenSet '%s' can not be source of a data flow", name).add();
		}
	}
}
