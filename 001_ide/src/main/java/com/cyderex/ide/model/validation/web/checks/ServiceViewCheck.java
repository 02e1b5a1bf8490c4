/*
 * Reports a ServiceView whose name, ignoring case, matches another service view of the same web
 * model. doCheck fetches a map from lowercased names to views, built by an initializer handed to
 * the inherited cache from every service view of the web model. It flags the checked view when its
 * own key holds more than one entry.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.ide.model.validation.web.WebInteractionProblem;
import com.cyderex.model.elements.InteractionModelElements;
import com.cyderex.model.query.cache.Cache;
import com.cyderex.model.webold.elements.ServiceViewElements;

import org.dom4j.Element;

public class ServiceViewCheck extends AbstractWebCheck {

	public ServiceViewCheck() {
		super("ServiceView");
	}

	@Override
	protected void doCheck(Element serviceView) {
		Multimap<String, Element> serviceViewNames = getServiceViewByName(serviceView);
		checkDuplicatedServiceViewNames(serviceViewNames, serviceView);
	}

	private void checkDuplicatedServiceViewNames(Multimap<String, Element> serviceViewNames, Element serviceView) {
		final String serviceViewName = ServiceViewElements.getName(serviceView);
		// Each view sharing a name is flagged when it is checked, so "Orders" and "orders" yield
		// one problem each.
		if (serviceViewNames.get(serviceViewName.toLowerCase()).size() > 1) {
			createProblem(WebInteractionProblem.IMPLEMENTATION,
					"The Service View name %s is duplicated, therefore producing colliding WSDL names.", serviceViewName).add();
		}
	}
	
	private Multimap<String, Element> getServiceViewByName(Element serviceView) {
		final Element serviceViewFinal = serviceView;
		return cache.get(new Cache.Initializer0<Multimap<String, Element>>() {
			@Override
			public Multimap<String, Element> init() {
				Multimap<String, Element> serviceViewNames = ArrayListMultimap.create();
				for (Element serviceViewEl : InteractionModelElements
						.getServiceViews(ServiceViewElements.getWebModel(serviceViewFinal))) {
					// Unlike the port and response maps, names are not filtered for emptiness
					// before being lowercased and stored.
					serviceViewNames.put(ServiceViewElements.getName(serviceViewEl).toLowerCase(), serviceViewEl);
				}
				return serviceViewNames;
			}
		});
	}
}
