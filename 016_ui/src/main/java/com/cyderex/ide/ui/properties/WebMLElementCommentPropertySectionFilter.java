/*
 * Limits the comment section to WebML elements other than definitions bags, and only while the
 * system property EnableWebMLElementCommentPropertySection equals "true" in any letter case; when
 * the property is unset the section is hidden.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.model.IDefinitionsBag;
import com.cyderex.ide.model.IWebMLElement;

public final class WebMLElementCommentPropertySectionFilter extends
		WebMLBulkPropertySectionFilter {

	@Override
	public boolean evaluateModel(IMFElement model, ISectionDescriptor descriptor) {
		if (model instanceof IWebMLElement && !(model instanceof IDefinitionsBag)
				&& "true".equalsIgnoreCase(System.getProperty("EnableWebMLElementCommentPropertySection"))) { //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		} else {
			return false;
		}
	}

}
