/*
 * Shows its sections only when getGrid finds no single selected grid in the layout viewer outline.
 * This is the opposite of LayoutViewerFooMainGridPropertySectionFilter for the same selection.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;

public class LayoutViewerPropertySectionFilter extends WebMLBulkPropertySectionFilter {

	public boolean evaluateModel(IMFElement model, ISectionDescriptor descriptor) {
		if(LayoutViewerFooMainGridPropertySectionFilter.getGrid() == null){
			return true;
		}
		return false;
	}

}
