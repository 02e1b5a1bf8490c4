/*
 * Accepts a parameter declaration only when its holder is a page or an abstract page. Any other
 * element is rejected.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IParameterDeclaration;
import com.cyderex.ide.model.IParameterDeclarationHolder;

public class PageParameterDeclarationPropertySectionFilter extends
		WebMLBulkPropertySectionFilter {

	public PageParameterDeclarationPropertySectionFilter() {
	}

	public boolean evaluateModel(IMFElement model, ISectionDescriptor apDesc) {
		if (model instanceof IParameterDeclaration) {
			IParameterDeclaration pd = (IParameterDeclaration) model;
			IParameterDeclarationHolder p = pd.getParameterDeclarationHolder();
			// A null holder fails both instanceof tests, so a declaration without a holder is
			// rejected as well.
			if (p instanceof IAbstractPage || p instanceof IPage) {
				return true;
			}

		}
		return false;
	}

}
