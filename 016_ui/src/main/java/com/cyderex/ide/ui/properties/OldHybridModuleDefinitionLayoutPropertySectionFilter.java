/*
 * Section filter that accepts only an IHybridModuleDefinition whose @contentPage is blank (empty
 * or whitespace) and which has at least one LinkedResource; any other element is rejected.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.model.IHybridModuleDefinition;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class OldHybridModuleDefinitionLayoutPropertySectionFilter extends
		WebMLBulkPropertySectionFilter {

	@Override
	public boolean evaluateModel(final IMFElement model,
			ISectionDescriptor descriptor) {
		if (model instanceof IHybridModuleDefinition
				&& StringUtils.isBlank(model.valueOf("@contentPage"))) {
			List<IMFElement> elements = model.selectElements("LinkedResource");
			return !elements.isEmpty();
		}
		return false;
	}

}
