/*
 * Shows the section only when the selected element has at least one child found by the
 * "LinkedResource" selection; the descriptor argument is ignored.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;

import java.util.List;

/**
 * Property section filter
 */
public  class OldWebModelLayoutPropertySectionFilter extends WebMLBulkPropertySectionFilter {

	@Override
	public boolean evaluateModel(IMFElement model, ISectionDescriptor descriptor) {
		List<IMFElement> elements = model.selectElements("LinkedResource"); //$NON-NLS-1$
		return !elements.isEmpty();
	}

}
