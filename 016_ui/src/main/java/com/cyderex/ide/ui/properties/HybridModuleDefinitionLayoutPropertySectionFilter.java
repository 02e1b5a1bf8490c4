/*
 * Shows the layout section only for an IHybridModuleDefinition whose contentPage attribute is
 * blank (null, empty or whitespace) and which has no LinkedResource child elements; any other
 * model is rejected.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.model.IHybridModuleDefinition;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class HybridModuleDefinitionLayoutPropertySectionFilter extends WebMLBulkPropertySectionFilter {

	@Override
	public boolean evaluateModel(IMFElement model, ISectionDescriptor sectionDescriptor) {
		// Hybrid module definition
		if (model instanceof IHybridModuleDefinition && 
				StringUtils.isBlank(model.valueOf("@contentPage"))) {
			List<IMFElement> elements = model.selectElements("LinkedResource");
			return elements.isEmpty();
		}
		return false;
	}
}
