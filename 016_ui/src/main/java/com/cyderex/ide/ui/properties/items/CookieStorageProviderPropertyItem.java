/*
 * Offers the project's cookie storage providers as the choices for a single-valued property, with
 * its own help context and no sorting.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.ICookieStorageProvider;
import com.cyderex.ide.model.IWebMLElement;

import java.util.List;

public class CookieStorageProviderPropertyItem extends AbstractParametersPropertyItem {
	public CookieStorageProviderPropertyItem(String attrName, String labelText, int externalEditorsCount) {
		// Passes multiple as false, so this item is set up for one provider rather than a list.
		super(attrName, labelText, true, false, externalEditorsCount, ICookieStorageProvider.class);
	}

	protected final boolean enableSorting() {
		return false;
	}

	@Override protected final String getHelpContextId() {
		return "com.cyderex.ide.ui.CookieStorageProviderSelectionDialog";
	}

	@Override protected List<?> getAvailableElements(IMFElement elem, boolean multiple) {
		return ((IWebMLElement) elem).getWebProject().getServiceDataProviders().getCookieStorageProviderList();
	}
}
