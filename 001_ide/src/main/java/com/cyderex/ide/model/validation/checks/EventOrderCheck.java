/*
 * Applies to view components, and to pages placed directly in a site view, area or hybrid module
 * definition. For each, it gathers the ids of OnSelectEvent and OnSubmitEvent elements at any
 * depth below it and reports every id in the space-separated eventOrder attribute that is not
 * among them.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.model.elements.EventElements;
import com.cyderex.model.elements.HybridModuleDefinitionElements;
import com.cyderex.model.elements.ViewComponentElements;
import com.cyderex.model.web.elements.AreaElements;
import com.cyderex.model.web.elements.PageElements;
import com.cyderex.model.webold.elements.SiteViewElements;

import java.util.List;

import org.dom4j.Element;

/**
 * Checks the event order attribute when specified, ensuring that it only
 * references events contained in the element.
 */
public class EventOrderCheck extends AbstractIfmlCheck {
	public boolean filterXMLElement(Element element) {
		if (ViewComponentElements.is(element))
			return true;
		if (PageElements.is(element)) {
			Element parent = element.getParent();
			if (SiteViewElements.is(parent) || 
				AreaElements.is(parent) ||
				HybridModuleDefinitionElements.is(parent))
				return true;
		}
		return false;
	}

	@Override
	protected void doCheck(Element element) {
		List<String> events = Lists.newArrayList();
		for (Element onSelectEvent : Elements.selectElements(element,
				".//OnSelectEvent")) {
			events.add(onSelectEvent.attributeValue("id", ""));
		}
		for (Element onSubmitEvent : Elements.selectElements(element,
				".//OnSubmitEvent")) {
			events.add(onSubmitEvent.attributeValue("id", ""));
		}
		events.remove("");
		// Splitting on single spaces with empty pieces omitted tolerates repeated spaces. Example:
		// eventOrder "e1  e3" on an element holding events e1 and e2 yields e1 and e3, and only e3
		// is reported.
		for (String id : Splitter.on(' ').omitEmptyStrings()
				.split(element.attributeValue("eventOrder", ""))) {
			if (Strings.isNullOrEmpty(id) || events.contains(id)) {
				continue;
			}
			String eventName;
			// The message shows the event's name when the id resolves to an element, and the raw
			// id otherwise.
			if (explorer.getByIdOptional(id).isPresent())
				eventName = EventElements.getName(explorer.getById(id));
			else
				eventName = id;
			createProblem(
					StructureProblem.REFERENCE_ILLEGAL,
					"Invalid event '%s' specified in event order for the page '%s'",
					eventName, PageElements.getName(element)).add();
		}
	}
}
