/*
 * Configures the inherited project nature filter with the same nature id as
 * PagePropertySectionFilter but a flag of true. It accepts any non-null page whose parent is not a
 * hybrid module definition.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IPage;

public class PagePropertySectionFilterOld extends AbstractProjectNaturePropertySectionFilter {

	public PagePropertySectionFilterOld() {
		super(new String[] { "com.cyderex.ide.WebNature" }, true);
	}


	/* (non-Javadoc)
	 * @see com.cyderex.ide.ui.properties.AbstractProjectNaturePropertySectionFilter#doEvaluateModel(com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor)
	 */
	public boolean doEvaluateModel(IMFElement model, ISectionDescriptor descriptor) {
		// The model must be a page or null, because it is cast without a type check.
		IPage page = (IPage) model;
		// A page with no parent is accepted, since null fails the instanceof test.
		return page != null && !(page.getParentElement() instanceof IHybridModuleDefinition);
	}

}
