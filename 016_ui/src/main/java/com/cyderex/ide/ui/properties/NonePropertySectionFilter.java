/*
 * Section filter whose evaluateModel returns false for every model element it is asked about.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;

public final class NonePropertySectionFilter extends
		WebMLBulkPropertySectionFilter {

	@Override
	public boolean evaluateModel(final IMFElement model,
			ISectionDescriptor descriptor) {
		return false;
	}

}
