/*
 * Admits only IPage models whose parent element is an IHybridModuleDefinition; pages without a
 * parent and all other model types are rejected.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IPage;

public class HybridModulePagePropertySectionFilter extends WebMLBulkPropertySectionFilter {

	@Override
	public boolean evaluateModel(IMFElement model, ISectionDescriptor descriptor) {
		// Hybrid module page
		if (model instanceof IPage) {
			IMFElement parent = model.getParentElement();
			if (parent != null) {
				return parent instanceof IHybridModuleDefinition;
			}
		}
		return false;
	}
}
