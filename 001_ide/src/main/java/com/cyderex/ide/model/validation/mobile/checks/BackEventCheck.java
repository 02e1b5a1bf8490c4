/*
 * Checks one back event against its owner and its navigation, where the owner is the parent of the
 * back event's parent bag, a screen or a toolbar. It reports several back events in one bag, a
 * back event on both a sub toolbar and its screen, several sibling toolbars with back events, and
 * a back event with both or neither of a target attribute and an outgoing navigation flow. The
 * overlap problems offer removal fixes.
 */
package com.cyderex.ide.model.validation.mobile.checks;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.InteractionProblem;
import com.cyderex.ide.model.validation.mobile.AbstractMobileCheck;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.InteractionModelElements;
import com.cyderex.model.mobile.elements.ScreenElements;
import com.cyderex.model.mobile.elements.ToolbarElements;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class BackEventCheck extends AbstractMobileCheck {

	public BackEventCheck() {
		super("BackEvent");
	}

	@Override
	protected void doCheck(Element backEvent) {
		//Checks on the Toolbar / Screen container hierarchy
		Element backEventContainer = backEvent.getParent();
		// The owner's name, two levels up from the back event.
		String name = InteractionModelElements.getName(backEventContainer.getParent());
		
		//Toolbar/Screen can not have more than one Back Events. 
		if(backEventContainer.elements("BackEvent").size() > 1) {
			createProblem(InteractionProblem.INCONSISTENCY, 
					"Only one back event can be specified for the %s '%s'", 
					backEventContainer.getParent().getName(), name).add();
		}
		
		//A Screen and its sub toolbar can not both specify a Back Event
		if(ToolbarElements.is(backEventContainer.getParent())) {
			Element toolbar = backEventContainer.getParent();
			if(ToolbarElements.isSub(toolbar) && ScreenElements.is(toolbar.getParent())) {
				Element screen = toolbar.getParent();
				if(!Iterables.isEmpty(Elements.selectElements(screen, "Events/BackEvent"))) {
					// From the back event, the three '..' steps reach the bag, the toolbar and
					// then the screen, whose Events/BackEvent is what this fix removes.
					IFix<?> removeFromScreenFix = fixFactory.distributed("../../../Events/BackEvent", fixFactory.removeElement("Remove the Back Event from the Screen"));
					IFix<?> removeFromToolbarFix = fixFactory.removeElement("Remove the Back Event from the Toolbar");
					createProblem(InteractionProblem.INCONSISTENCY, "A back event is specified "
							+ "both for the screen '%s' and its toolbar '%s'", InteractionModelElements.getName(screen), 
							InteractionModelElements.getName(toolbar))
					.withFix(removeFromToolbarFix)
					.withFix(removeFromScreenFix)
					.add();
				}
			}
			//Only one toolbar of a Toolbar/Screen container can specify a Back Event
			if(toolbar.getParent() != null) {
				Element toolbarContainer = toolbar.getParent();
				List<Element> sameLevelToolbars = Elements.elements(toolbarContainer, "Toolbar");
				// A lone toolbar cannot clash with a sibling.
				if(Iterables.size(sameLevelToolbars) > 1) {
					ArrayList<Element> toolbarsWithBackEvent = Lists.newArrayList();
					for(Element currentToolbar : sameLevelToolbars) {
						if(!Iterables.isEmpty(Elements.selectElements(currentToolbar, "Events/BackEvent"))) {
							// One back event is recorded per toolbar, so the list size is the
							// number of sibling toolbars that have one.
							toolbarsWithBackEvent.add(Elements.selectSingleElement(currentToolbar, "Events/BackEvent"));
						}
					}
					if(toolbarsWithBackEvent.size() > 1) {
						IFix<?> fix = fixFactory.removeElement("Remove the Back Event");
						createProblem(InteractionProblem.INCONSISTENCY, "The toolbar '%s' is not " +
								"the only toolbar with a back event inside the %s '%s'", 
								InteractionModelElements.getName(backEventContainer.getParent()),
								toolbarContainer.getName(), InteractionModelElements.getName(toolbarContainer))
						.withFix(fix)
						.add();
					}
				}
			}
		}
		
	    //Checks on the target property and outgoing navigation flows
		Iterable<Element> exitingFlows = explorer.asMobile().intModel().
				getExitingFlows(backEvent, new FlowType[]{FlowType.NAVIGATION});

		//A Back Event can either contain a target screen or an outgoing navigation flow
		if(!Strings.isNullOrEmpty(backEvent.attributeValue("target",""))) {
			if(!Iterables.isEmpty(exitingFlows)) {
				IFix<?> removeFlowFix = fixFactory.removeElement("Remove the Navigation Flow");
				IFix<?> removeTargetScreenFix = fixFactory.removeAttribute("Remove the Target Screen","target");
				createProblem(InteractionProblem.INCONSISTENCY, "The Back Event '%s'"
						+ " has both an outgoing Navigation Flow and a Target Screen set",
						InteractionModelElements.getName(backEvent))
				.withFix(removeFlowFix)
				.withFix(removeTargetScreenFix)
				.add();
			}
		} else if(Iterables.isEmpty(exitingFlows)) {
			createProblem(InteractionProblem.INCONSISTENCY, "Neither a Navigation Flow nor a"
					+ " Target Screen have been specified for the Back Event '%s'",
					InteractionModelElements.getName(backEvent)).add();
		}
	}
}
