/*
 * Validates each ServicePort in three passes. Its name must not match another port of the same
 * service view, ignoring case. No two REST solicits beneath it may share both name and request
 * method. Every flow leaving one of its operations must target an element inside the same port.
 * The per-view name map comes from an initializer handed to the inherited cache and is then
 * queried for each port.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.InteractionProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.ide.model.validation.web.WebInteractionProblem;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.query.cache.Cache;
import com.cyderex.model.webold.elements.ServiceViewElements;

import java.util.List;

import org.dom4j.Element;

public class ServicePortCheck extends AbstractWebCheck {
	
	public ServicePortCheck() {
		super("ServicePort");
	}

	@Override
	protected void doCheck(Element servicePort) {
		final Element serviceView = servicePort.getParent();
		Multimap<String, Element> servicePortsNames = getServicePortsByName(serviceView);
		checkDuplicatedServicePortsNames(servicePortsNames, servicePort);
		checkRESTSolicits(servicePort);
		checkFlows(servicePort);
	}

	private void checkRESTSolicits(Element servicePort) {
		List<Element> RESTSolicits = Lists.newArrayList();
		// ".//Solicit" selects solicits at any depth below the port, not only direct children.
		List<Element> solicits = Elements.selectElements(servicePort, ".//Solicit");

		for (Element solicit : solicits) {
			String invocationStyle = solicit.attributeValue("invocationStyle");
			if ("REST".equals(invocationStyle)) {
				RESTSolicits.add(solicit);
			}
		}
		// Every ordered pair is compared, skipping a solicit paired with itself, and the name
		// match is case-sensitive, unlike the port name check. Each solicit of a duplicate pair
		// gets its own problem, and with three matching solicits each is reported twice, once per
		// other match.
		for (Element RESTSolicit : RESTSolicits) {
			String requestMethod = RESTSolicit.attributeValue("requestMethod");
			String name = RESTSolicit.attributeValue("name");
			for (Element RESTSolicit2 : RESTSolicits) {
				String requestMethod2 = RESTSolicit2.attributeValue("requestMethod");
				String name2 = RESTSolicit2.attributeValue("name");
				if (!Strings.isNullOrEmpty(requestMethod2) && !Strings.isNullOrEmpty(requestMethod)
						&& !Strings.isNullOrEmpty(name) && !Strings.isNullOrEmpty(name2) && name.equals(name2)
						&& requestMethod.equals(requestMethod2) && !RESTSolicit.equals(RESTSolicit2)) {
					createProblem(WebInteractionProblem.IMPLEMENTATION,
							"The Solicit Component name %s is duplicated, therefore producing colliding WSDL names.",
							name).addTo(RESTSolicit);
				}
			}
		}
	}

	private void checkFlows(Element servicePort) {
		// Only child elements of Operations are examined, and for each only its direct flow
		// children of the four listed kinds.
		final List<Element> descendantOperations = Elements.elements(servicePort.element("Operations"));
		for (Element operation : descendantOperations) {
			String xpath = "NavigationFlow|DataFlow|SuccessFlow|ErrorFlow";
			List<Element> flows = Elements.selectElements(operation, xpath);
			for (Element flow : flows) {
				Element target = FlowElements.getTarget(flow);
				if (target == null) {
					continue;
				}
				// The port enclosing the target is compared by reference with the checked port; a
				// flow whose target cannot be resolved is skipped.
				Element targetServicePort = Elements.selectSingleElement(target, "ancestor::ServicePort");
				if (servicePort != targetServicePort) {
					String flowName = FlowElements.getName(flow);
					IFix<?> fix = fixFactory
							.removeElement("Remove the invalid flow " + flowName);
					// The removal fix is addressed to the flow by its id, so it deletes the flow
					// rather than the port reporting the problem.
					fix = fixFactory.distributed("id('" + FlowElements.getId(flow) + "')", fix);
					createProblem(InteractionProblem.INCONSISTENCY,
							"The source and target elements of the flow %s belong to different Service Ports.",
							flowName).withFix(fix).add();
				}
			}
		}
	}

	private void checkDuplicatedServicePortsNames(Multimap<String, Element> servicePortsNames, Element servicePort) {
		final String servicePortName = servicePort.attributeValue("name");
		if (Strings.isNullOrEmpty(servicePortName)) {
			return;
		}
		// A count above one means another port of the same view has this name ignoring case; ports
		// with an empty name neither report nor enter the map.
		if (servicePortsNames.get(servicePortName.toLowerCase()).size() > 1) {
			createProblem(WebInteractionProblem.IMPLEMENTATION, "The Service Port name %s is duplicated, therefore producing colliding WSDL names.", servicePortName).add();
		}
	}
	
	private Multimap<String, Element> getServicePortsByName(Element serviceView) {
		final Element serviceViewFinal = serviceView;
		return cache.get(new Cache.Initializer0<Multimap<String, Element>>() {
			@Override
			public Multimap<String, Element> init() {
				Multimap<String, Element> servicePortsNames = ArrayListMultimap.create();
				for (Element servicePort: ServiceViewElements.getServicePorts(serviceViewFinal)) {
					String servicePortName = servicePort.attributeValue("name");
					if (!Strings.isNullOrEmpty(servicePortName)) {
						servicePortsNames.put(servicePortName.toLowerCase(), servicePort);
					}
				}
				return servicePortsNames;
			}
		});
	}
}
