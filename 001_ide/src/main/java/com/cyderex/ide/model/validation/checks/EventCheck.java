/*
 * Runs the Groovy problem script of an event's type against each event element, with the element
 * bound as "event" alongside the base variables.
 */
package com.cyderex.ide.model.validation.checks;

import com.cyderex.model.elements.EventElements;

import groovy.lang.Binding;

import java.io.File;

import org.dom4j.Element;

public class EventCheck extends AbstractPluginCheck {

	public boolean filterXMLElement(Element e) {
		return EventElements.is(e);
	}
	
	@Override
	protected void doCheck(Element element) {
		// Events whose type is not among the defined event types never reach the base check.
		if(!explorer.eventTypes().getDefined().contains(EventElements.getType(element)))
			return;
		super.doCheck(element);
	}
	
	@Override
	protected File getScriptFile(Element element) {
		String type = EventElements.getType(element);
		File dir = explorer.eventTypes().getDirectory(type);
		return new File(dir, "Problems/Problems.groovy");
		
	}
	
	@Override
	protected void declareScriptVariables(Binding binding, Element element) {
		super.declareScriptVariables(binding, element);
		binding.setVariable("event", element);
	}
}
