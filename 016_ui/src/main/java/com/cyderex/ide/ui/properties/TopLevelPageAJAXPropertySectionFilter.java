package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IPage;

/** Section filter for the top level pages.
 */
public class TopLevelPageAJAXPropertySectionFilter extends WebMLBulkPropertySectionFilter {
	
	/**
	 * Accepts a page only if it has a parent, is not a content page, and its parent is not an
	 * alternative, page, master container or content module definition. Non-pages are rejected.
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
			
			// Content page check
			if (page.isContentPage()) {
				return false;					
			}
			
			// has to be top level and it it has not to be inside an alternative
			if (parent instanceof IAlternative || parent instanceof IPage || parent instanceof IMasterContainer || parent instanceof IContentModuleDefinition) {
				return false;				
			}
			
			return true;			
		}
		
		return false;
	}
	
}
