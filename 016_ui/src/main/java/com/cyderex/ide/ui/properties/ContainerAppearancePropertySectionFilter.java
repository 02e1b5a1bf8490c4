/*
 * Decides which selected elements get the container appearance section: an element passes only if
 * it has a parent, is a transparency element and is not a package, and any mix of passing elements
 * counts as homogeneous.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.ITransparencyElement;

/**
 * Filter for layout composed by containers.
 */
public final class ContainerAppearancePropertySectionFilter extends WebMLBulkPropertySectionFilter {

	@Override
	protected boolean areHomogeneous(final IMFElement lastModel, final IMFElement model,
			final ISectionDescriptor descriptor) {
		// Always true, so two accepted elements of different kinds can still share this section in
		// a bulk selection.
		return true;
	}

	@Override
	public boolean evaluateModel(final IMFElement model, final ISectionDescriptor descriptor) {
		if ((model != null) && (model.getParentElement() != null)) {
			if (model instanceof IPackage) {
				return false;
			}
			return model instanceof ITransparencyElement;
		}
		return false;
	}
}
