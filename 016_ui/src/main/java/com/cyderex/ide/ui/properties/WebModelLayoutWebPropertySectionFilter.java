/*
 * Shows the web layout section only when the element has no LinkedResource child elements.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;

import java.util.List;

public class WebModelLayoutWebPropertySectionFilter extends
		WebLayoutPropertySectionFilter {

	@Override
	public boolean doEvaluateModel(IMFElement model,
			ISectionDescriptor descriptor) {
		final List<IMFElement> elements = model.selectElements("LinkedResource");
		return elements.isEmpty();
	}
}
