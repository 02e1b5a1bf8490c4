/*
 * Renders a page URL fragment column in the compare view. The stored id reference string is split
 * on whitespace, and each token becomes one "/{...}" segment.
 */
package com.cyderex.ide.ui.compare.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.OrderPropertyDescriptor;
import com.cyderex.ide.core.operations.PageURLFragmentAttributeDescriptor;
import com.cyderex.ide.model.IVariable;

import org.apache.commons.lang.StringUtils;

public final class PageURLFragmentAttributePropertyDescriptor extends OrderPropertyDescriptor {

	public PageURLFragmentAttributePropertyDescriptor(PageURLFragmentAttributeDescriptor attributeDescriptor, boolean enabled,
			IMFCompareManager compareManager) {
		super(attributeDescriptor.getAttributeName(), attributeDescriptor.getLabel(), enabled, compareManager);
	}
	

	@SuppressWarnings("deprecation")
	@Override
	protected String getColumnText(Data data) {
		// A null row renders as an empty string.
		if (data == null) {
			return "";
		}
		String value = data.idRef;
		StringBuffer sb = new StringBuffer();
		for (String token : StringUtils.split(value)) {
			String text = token;
			// A token that resolves to a variable in the row's model is shown by the variable's
			// name, and any other token stays as the raw id; for example, ids "a b" where a is
			// variable "x" give "/{x}/{b}".
			IMFElement var = data.rootElement.getElementById(token);
			if (var instanceof IVariable) {
				text = var.valueOf("@name");
			}
			sb.append("/{" + text + "}");
		}
		return sb.toString();
	}

}
