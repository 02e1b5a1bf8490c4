package com.cyderex.model.query;

import com.cyderex.model.FlowType;
import com.cyderex.model.elements.EventElements;
import com.cyderex.model.elements.MElements;
import com.google.common.collect.Sets;

import java.util.Set;

import org.dom4j.Element;

/**
 * Queries that the validation of forms rests on.
 */
public class ValidationExplorer {

	private final Explorer explorer;

	public ValidationExplorer(Explorer explorer) {
		this.explorer = explorer;
	}

	/** The navigation flows leaving the component's submit events that ask for validation (validate="true"). */
	public Set<Element> getLogicSubmitFlows(Element component) {
		Set<Element> result = Sets.newLinkedHashSet();
		for (Element event : EventElements.getEvents(component)) {
			for (Element flow : MElements.getOutgoingFlows(event, FlowType.NAVIGATION)) {
				if (!"false".equals(flow.attributeValue("validate"))) {
					result.add(flow);
				}
			}
		}
		return result;
	}

	public Explorer getExplorer() {
		return explorer;
	}
}
