/*
 * Accepts an element for the section only when it is an IToolbar whose isTopLevel() returns true;
 * any other element, including null, is rejected.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.model.IToolbar;

/** Section filter for the top level toolbars.
 */
public final class TopLevelToolbarPropertySectionFilter extends WebMLBulkPropertySectionFilter {

	@Override
	public boolean evaluateModel(IMFElement model, ISectionDescriptor descriptor) {
		if (model instanceof IToolbar && 
				((IToolbar)model).isTopLevel()) {
			return true;
		}
		
		return false;
	}
	
}
