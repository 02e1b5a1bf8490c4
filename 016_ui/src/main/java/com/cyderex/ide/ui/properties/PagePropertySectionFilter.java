/*
 * Configures the inherited project nature filter with the id "com.cyderex.ide.WebNature" and a
 * flag of false. The element check accepts only an element whose parent is set and is not a hybrid
 * module definition, a generic panel-like element or an alternative.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IHybridModuleDefinition;

public class PagePropertySectionFilter extends AbstractProjectNaturePropertySectionFilter {

	public PagePropertySectionFilter() {
		super(new String[] { "com.cyderex.ide.WebNature" }, false);
	}


	/* (non-Javadoc)
	 * @see com.cyderex.ide.ui.properties.AbstractProjectNaturePropertySectionFilter#doEvaluateModel(com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor)
	 */
	public boolean doEvaluateModel(IMFElement model, ISectionDescriptor descriptor) {
		// A null model yields a null parent, so it is rejected by the same test as an element with
		// no parent.
		IMFElement parent = model != null ? model.getParentElement() : null;
		if(parent == null)
			return false;
		// A hybrid module definition parent is rejected before the panel and alternative tests
		// run.
		if(parent instanceof IHybridModuleDefinition)
			return false;
		return !(parent instanceof IGenericPanelLike) &&  !(parent instanceof IAlternative);
	}

}
