/*
 * Accepts only a page whose parent is set and is neither an alternative nor another page. A page
 * with no parent and any non-page element are both rejected.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IPage;

public class PageLayoutPropertySectionFilter extends
		WebMLBulkPropertySectionFilter {

	@Override
	public boolean evaluateModel(IMFElement model, ISectionDescriptor descriptor) {
		if (model instanceof IPage) {
			IPage page = (IPage) model;
			IMFElement parent = page.getParentElement();
			if (parent == null)
				return false;
			return !(parent instanceof IAlternative) && !(parent instanceof IPage); 
		}
		return false;
	}

}
