/*
 * Reports Solicit and Response parameters whose qualified name clashes with another parameter in
 * the same service view, comparing namespace URI and local name without case. The constructor
 * registers the check for both SolicitParameter and ResponseParameter elements. doCheck climbs
 * three parents to the service port and one more to the service view. It then gets from the
 * inherited cache a map keyed by '{nsURI}name' in lower case over all such parameters in that
 * view, and reports when the checked parameter's key has more than one entry.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.ide.model.validation.web.WebInteractionProblem;
import com.cyderex.model.query.cache.Cache;
import com.cyderex.model.webold.elements.ServiceViewElements;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Solicit and response parameter checker
 * 
 * 
 */
public class SolicitParameterAndResponseParameterCheck extends AbstractWebCheck {

	/**
	 * Constructor
	 */
	public SolicitParameterAndResponseParameterCheck() {
		super(Sets.newHashSet(QName.get("SolicitParameter"), QName
				.get("ResponseParameter")));
	}

	@Override
	protected void doCheck(final Element parameter) {
		// The parameter is expected three levels below its service port, one level deeper than the
		// Solicit handled by the sibling check.
		Element servicePort = parameter.getParent().getParent().getParent();
		Element serviceView = servicePort.getParent();

		Multimap<String, Element> parametersNames = getParametersByName(serviceView);

		checkDuplicatedParametersNames(parametersNames, parameter);

	}

	private void checkDuplicatedParametersNames(
			Multimap<String, Element> parametersNames, Element parameter) {
		String parameterName = parameter.attributeValue("name");
		String nsURI = parameter.attributeValue("nsURI");
		// Parameters lacking either a name or a namespace produce no key, here or in the map, so
		// they are never reported.
		if (Strings.isNullOrEmpty(parameterName)
				|| Strings.isNullOrEmpty(nsURI)) {
			return;
		}

		// The key is rebuilt exactly as in getParametersByName: nsURI 'NS' and name 'Id' give
		// '{ns}id', which matches another parameter with nsURI 'ns' and name 'ID'; the message
		// shows the original casing.
		if (parametersNames
				.get("{" + nsURI.toLowerCase() + "}"
						+ parameterName.toLowerCase()).size() > 1) {
			createProblem(
					WebInteractionProblem.IMPLEMENTATION,
					"The Parameter %s generates a colliding QName %s, therefore producing a wrong WSDL.",
					new Object[] { parameterName,
							"{" + nsURI + "}" + parameterName }).add();
		}

	}

	private Multimap<String, Element> getParametersByName(
			final Element serviceView) {
		return cache.get(new Cache.Initializer0<Multimap<String, Element>>() {
			@Override
			public Multimap<String, Element> init() {
				Multimap<String, Element> parametersNames = ArrayListMultimap
						.create();
				List<Element> parameters = Lists.newArrayList();
				for (Element servicePort : ServiceViewElements
						.getServicePorts(serviceView)) {
					List<Element> descendantOperations = Elements.elements(servicePort
							.element("Operations"));
					for (Element operation : descendantOperations) {
						// Solicit operations contribute their SolicitParameter elements whatever
						// their invocation style, and Response operations contribute their
						// ResponseParameter elements; other operation kinds add nothing, so
						// solicit and response parameters share one key space.
						if (operation.getName().equals("Solicit")) {
							parameters.addAll(Elements.selectElements(operation,
									"SolicitParameter"));
						} else if (operation.getName().equals("Response")) {
							parameters.addAll(Elements.selectElements(operation,
									"ResponseParameter"));
						}
					}
				}

				for (Element parameter : parameters) {
					String parameterName = parameter.attributeValue("name");
					String nsURI = parameter.attributeValue("nsURI");
					if (Strings.isNullOrEmpty(parameterName)
							|| Strings.isNullOrEmpty(nsURI)) {
						continue;
					}

					parametersNames.put("{" + nsURI.toLowerCase() + "}"
							+ parameterName.toLowerCase(), parameter);
				}

				return parametersNames;
			}
		});
	}

}
