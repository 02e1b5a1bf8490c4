/*
 * Narrows the shared web-component filter to the PAGE usage passed to the superclass constructor.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.ide.model.IWebComponent;

public final class PageComponentPropertySectionFilter extends
		AbstractWebComponentPropertySectionFilter {

	public PageComponentPropertySectionFilter() {
		super(IWebComponent.Usage.PAGE);
	}

}
