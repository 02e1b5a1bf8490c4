/*
 * Parameter-style property item that lists the project's web service providers of one resource
 * type. getAvailableElements walks the provider list of the element's web project and keeps those
 * whose "@resourceType" matches the configured Type, treating a missing or empty attribute as
 * "WSDL". Sorting is switched off and the selection dialog gets a fixed help context id.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ws.WebServicesDescription;
import com.cyderex.ws.WebServicesDescription.Type;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class WebServiceProviderPropertyItem extends
		AbstractParametersPropertyItem {

	/**
	 * The only resource type this item offers.
	 */
	private final Type type;

	public WebServiceProviderPropertyItem(String attributeName,
			String labelText, final WebServicesDescription.Type type,
			int extraColumnsCount) {
		super(attributeName, labelText, true, false, extraColumnsCount,
				IWebServiceProvider.class);
		this.type = type;
	}

	/**
	 * Providers stay in the order the project lists them.
	 */
	protected final boolean enableSorting() {
		return false;
	}

	@Override
	protected final String getHelpContextId() {
		return "com.cyderex.ide.ui.WebServiceProviderSelectionDialog";
	}

	@Override
	protected List<?> getAvailableElements(IMFElement elem, boolean forEdit) {
		List<IWebMLElement> ret = new ArrayList<IWebMLElement>();
		for (IWebMLElement wsProvider : ((IWebMLElement) elem).getWebProject().getServiceDataProviders().getWebServiceProviderList()) {
			// An empty attribute counts as "WSDL"; Type.valueOf throws IllegalArgumentException
			// for a value that names no Type constant.
			String resourceType = StringUtils.defaultIfEmpty(wsProvider.valueOf("@resourceType"), "WSDL");
			// Enum constants are unique, so identity comparison is enough.
			if (type == Type.valueOf(resourceType)) {
				ret.add(wsProvider);
			}
		}
		return ret;
	}

}
