/*
 * Section filter that accepts a model element only when selectElements finds at least one
 * LinkedResource under it.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;

import java.util.List;

public class OldAreaLayoutPropertySectionFilter extends
		WebMLBulkPropertySectionFilter {

	@Override
	public boolean evaluateModel(final IMFElement model,
			ISectionDescriptor descriptor) {
		List<IMFElement> elements = model.selectElements("LinkedResource"); //$NON-NLS-1$
		return !elements.isEmpty();
	}

}
