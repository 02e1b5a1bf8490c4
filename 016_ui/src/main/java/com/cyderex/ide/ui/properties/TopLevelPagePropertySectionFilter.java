package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.model.IPage;

import java.util.List;

/** Section filter for the top level pages.
 */
public class TopLevelPagePropertySectionFilter extends WebMLBulkPropertySectionFilter {
	
	/**
	 * Accepts a page only if it has a parent, is not a content page, reports itself top level and
	 * has no LinkedResource child elements. Non-pages are rejected.
	 */
	@Override
	public boolean evaluateModel(IMFElement model, ISectionDescriptor descriptor) {
		
		if (model instanceof IPage) {
			IPage page = (IPage) model;
			
			// gets the parent
			IMFElement parent = page.getParentElement();
			if (parent == null) {
				return false;
			}
			
			// Content page check and top part check
			if (page.isContentPage()) {
				return false;
			}
			if (!page.isTopLevel()) {
				return false;
			}
			
			// must have no linked resources
			List<IMFElement> elements = model.selectElements("LinkedResource");
			if (elements.isEmpty()) {
				return true;
			}
			return false;
		}
		
		return false;
	}
	
}
