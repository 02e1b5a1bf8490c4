/*
 * Accepts an element only when it is a page attached to a model root and the page reports itself
 * as a content page. Anything else is rejected, including null, since instanceof fails on null.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.model.IPage;

/**
 * Filter accepting content pages only.
 */
public class ContentPagePropertySectionFilter extends WebMLBulkPropertySectionFilter {

	@Override
	public boolean evaluateModel(final IMFElement model, final ISectionDescriptor descriptor) {
		if (model instanceof IPage) {
			final IPage page = (IPage)model;
			if (page.getRootElement() == null) {
				return false;
			}
			return page.isContentPage();
		}
		return false;
	}
}
