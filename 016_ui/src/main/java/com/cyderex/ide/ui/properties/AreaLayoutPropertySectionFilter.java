/*
 * Shows the area layout section only when selectElements for LinkedResource returns an empty list;
 * the descriptor is ignored and a null model throws.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;

import java.util.List;

public class AreaLayoutPropertySectionFilter extends WebMLBulkPropertySectionFilter {

	@Override
	public boolean evaluateModel(IMFElement model,
			ISectionDescriptor descriptor) {
		List<IMFElement> elements = model.selectElements("LinkedResource");
		return elements.isEmpty();
	}
}
