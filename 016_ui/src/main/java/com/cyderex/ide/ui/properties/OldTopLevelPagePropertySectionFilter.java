/*
 * Shows the section only for a page that has a parent element, is a top-level page, is not a
 * content page, and has at least one child found by "LinkedResource". Any element that is not a
 * page is rejected.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.model.IPage;

import java.util.List;

/**
 * Property section filter
 */
public  class OldTopLevelPagePropertySectionFilter extends WebMLBulkPropertySectionFilter {

	@Override
	public boolean evaluateModel(IMFElement model, ISectionDescriptor descriptor) {
		if (model instanceof IPage) {
			IPage page = (IPage) model ;
			IMFElement parent = page.getParentElement() ;
			// A page with no parent element is rejected before its page kind is checked.
			if(parent==null){
				return false;
			}
			
			// Both content pages and nested pages are excluded, so only top-level non-content
			// pages go on to the linked-resource test.
			if(page.isContentPage() || !page.isTopLevel()){
				return false;
			}
			List<IMFElement> elements = model.selectElements("LinkedResource"); //$NON-NLS-1$
			return !elements.isEmpty();
		}
		return false;
	}

}
