/*
 * Shows the section only for parameter declarations whose holder is a web model or a web view. Any
 * other element, or a declaration with any other holder (including a null one), is rejected.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.model.IParameterDeclaration;
import com.cyderex.ide.model.IParameterDeclarationHolder;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebView;

public class MainParameterDeclarationPropertySectionFilter extends
		WebMLBulkPropertySectionFilter {

	public boolean evaluateModel(IMFElement model,
			ISectionDescriptor descriptor) {
		if (!(model instanceof IParameterDeclaration)) {
			return false;
		}
		IParameterDeclarationHolder holder = ((IParameterDeclaration) model)
		.getParameterDeclarationHolder();
		if (!(holder instanceof IWebModel || holder instanceof IWebView)){
			return false;
		}
		return true;
	}
}
