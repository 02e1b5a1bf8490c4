/*
 * Reports a Response whose name, compared without regard to case, is shared by another counted
 * Response in the same service view. doCheck climbs from the response to its service port and then
 * to the service view. It then gets the view's name map from an initializer handed to the
 * inherited cache and looks up the response's own name there.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.ide.model.validation.web.WebInteractionProblem;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.query.cache.Cache;
import com.cyderex.model.webold.elements.ServiceViewElements;

import java.util.List;

import org.dom4j.Element;

public class ResponseCheck extends AbstractWebCheck {

	public ResponseCheck() {
		super("Response");
	}

	@Override
	protected void doCheck(Element response) {
		// The response is expected two levels below its service port, so its grandparent is taken
		// as the port.
		final Element servicePort = response.getParent().getParent();
		final Element serviceView = servicePort.getParent();
		Multimap<String, Element> responseNames = getResponsesByName(serviceView);
		checkDuplicatedResponsesNames(responseNames, response);
	}
	
	private void checkDuplicatedResponsesNames(Multimap<String, Element> responseNames, Element response) {
		final String responseName = response.attributeValue("name");
		if (Strings.isNullOrEmpty(responseName)) {
			return;
		}
		// The checked response is looked up even if it is not in the map itself, so it is flagged
		// whenever two counted responses share its name.
		if (responseNames.get(responseName.toLowerCase()).size() > 1) {
			createProblem(WebInteractionProblem.IMPLEMENTATION, "The Response Component name %s is duplicated, therefore producing colliding WSDL names.", responseName).add();
		}
	}
	
	private Multimap<String, Element> getResponsesByName(Element serviceView) {
		final Element serviceViewFinal = serviceView;
		return cache.get(new Cache.Initializer0<Multimap<String, Element>>() {
			@Override
			public Multimap<String, Element> init() {
				Multimap<String, Element> responseNames = ArrayListMultimap.create();
				List<Element> responses = Lists.newArrayList();
				for (Element servicePort : ServiceViewElements.getServicePorts(serviceViewFinal)) {
					final List<Element> descendantOperations = Elements.elements(servicePort.element("Operations"));
					// Only responses targeted by a SuccessFlow or ErrorFlow of a SOAP Solicit in
					// the same Operations element are counted; those reached only from other
					// solicits are not compared.
					for (Element operation : descendantOperations) {
						if (operation.getName().equals("Response")) {
							Element operations = operation.getParent();
							List<Element> solicits = Elements.selectElements(operations, "Solicit");
							List<Element> flows = Lists.newArrayList();
							for (Element solicit : solicits) {
								String invocationStyle = solicit.attributeValue("invocationStyle");
								if ("SOAP".equals(invocationStyle)) {
									flows.addAll(Elements.selectElements(solicit, "SuccessFlow|ErrorFlow"));
								}
							}
							boolean isTarget = false;
							for (Element flow : flows) {
								if (operation.equals(FlowElements.getTarget(flow))) {
									isTarget = true;
									break;
								}
							}
							if (isTarget) {
								responses.add(operation);
							}
						}
					}
				}
				// Unnamed responses are skipped and names are lowercased, so "Reply" and "reply"
				// in two ports of one view fall under one key.
				for (Element response: responses) {
					String responseName = response.attributeValue("name");
					if (!Strings.isNullOrEmpty(responseName)) {
						responseNames.put(responseName.toLowerCase(), response);
					}
				}
				return responseNames;
			}
		});
	}
}
