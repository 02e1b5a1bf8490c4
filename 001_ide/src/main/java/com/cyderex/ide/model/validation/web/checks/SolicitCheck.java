/*
 * Flags SOAP Solicit operations whose names collide, ignoring case, within one service view. For
 * each checked Solicit, doCheck climbs two parents to its service port and one more to the service
 * view. It then asks the inherited cache for a map from lower-cased name to every SOAP Solicit in
 * that view's service ports. It reports a problem when the bucket for the checked name holds more
 * than one element.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.ide.model.validation.web.WebInteractionProblem;
import com.cyderex.model.query.cache.Cache;
import com.cyderex.model.webold.elements.ServiceViewElements;

import java.util.List;

import org.dom4j.Element;

/**
 * Solicit SOAP checker
 * 
 * 
 */
public class SolicitCheck extends AbstractWebCheck {

	/**
	 * Constructor
	 */
	public SolicitCheck() {
		super("Solicit");
	}

	@Override
	protected void doCheck(final Element solicit) {
		Element servicePort = solicit.getParent().getParent();
		Element serviceView = servicePort.getParent();

		Multimap<String, Element> solicitNames = getSolicitsByName(serviceView);

		checkDuplicatedSolicitNames(solicitNames, solicit);

	}

	private void checkDuplicatedSolicitNames(
			Multimap<String, Element> solicitNames, Element solicit) {
		// The name is read as written; it is lower-cased only for the lookup below, so the message
		// keeps the original spelling.
		String solicitName = solicit.attributeValue("name");
		// An unnamed solicit is left alone; the map builder skips unnamed solicits too, so they
		// never count towards a collision.
		if (Strings.isNullOrEmpty(solicitName)) {
			return;
		}

		// The lookup is lower-cased to match the map keys, so 'Order' and 'ORDER' fall into one
		// bucket of size 2 and each is reported when checked; only SOAP solicits were counted,
		// whatever the checked solicit's own style.
		if (solicitNames.get(solicitName.toLowerCase()).size() > 1) {
			createProblem(
					WebInteractionProblem.IMPLEMENTATION,
					"The Solicit Component name %s is duplicated, therefore producing colliding WSDL names.",
					new Object[] { solicitName }).add();
		}

	}

	private Multimap<String, Element> getSolicitsByName(
			final Element serviceView) {
		return cache
				.get(new Cache.Initializer0<Multimap<String, Element>>() {
					@Override
					public Multimap<String, Element> init() {
						Multimap<String, Element> solicitNames = ArrayListMultimap
								.create();
						List<Element> solicits = Lists.newArrayList();
						for (Element servicePort : ServiceViewElements
								.getServicePorts(serviceView)) {
							List<Element> descendantOperations = Elements.elements(servicePort
									.element("Operations"));
							for (Element operation : descendantOperations) {
								if (operation.getName().equals("Solicit")) {
									String invocationStyle = operation
											.attributeValue("invocationStyle");
									// Only solicits whose invocationStyle is exactly 'SOAP' are
									// counted; a missing attribute reads as null and is excluded.
									if ("SOAP".equals(invocationStyle)) {
										solicits.add(operation);
									}
								}
							}
						}

						for (Element solicit : solicits) {
							String solicitName = solicit
									.attributeValue("name");
							if (!Strings.isNullOrEmpty(solicitName)) {
								solicitNames.put(solicitName.toLowerCase(),
										solicit);
							}
						}

						return solicitNames;
					}
				});
	}

}
