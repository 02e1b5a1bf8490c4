/*
 * Shows its sections only for elements where selectElements("LinkedResource") returns an empty
 * list. Elements for which it finds entries are filtered out.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;

import java.util.List;

public class MasterContainerLayoutPropertySectionFilter extends
		WebMLBulkPropertySectionFilter {

	public boolean evaluateModel(IMFElement model,
			ISectionDescriptor descriptor) {
		List<IMFElement> elements = model.selectElements("LinkedResource");
		return elements.isEmpty();
	}
}
