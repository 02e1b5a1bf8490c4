package com.cyderex.ide.ui.properties;

import com.cyderex.ide.model.IWebComponent;

/**
 * Section filter for components with chain usage.
 */
public final class ChainComponentPropertySectionFilter extends AbstractWebComponentPropertySectionFilter {

	/**
	 * Limits the base web component filter to components with CHAIN usage.
	 */
	public ChainComponentPropertySectionFilter() {
        super(IWebComponent.Usage.CHAIN);
	}
}
