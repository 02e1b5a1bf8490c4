/*
 * Shows an ordered property of global URL fragment attributes, named and labelled from the given
 * attribute descriptor, with each entry's id reference turned into readable text.
 */
package com.cyderex.ide.ui.compare.properties;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.OrderPropertyDescriptor;
import com.cyderex.ide.core.operations.GlobalURLFragmentAttributeDescriptor;

import org.apache.commons.lang.StringUtils;

public final class GlobalURLFragmentAttributePropertyDescriptor extends
		OrderPropertyDescriptor {
	public GlobalURLFragmentAttributePropertyDescriptor(
			GlobalURLFragmentAttributeDescriptor attributeDescriptor,
			boolean enabled, final IMFCompareManager compareManager) {
		super(attributeDescriptor.getAttributeName(), attributeDescriptor
				.getLabel(), enabled, compareManager);
	}

	/**
	 * Shows the property label, or "-" when it is empty, followed by the id reference in brackets;
	 * the reference "targetURLName" is the one exception and shows only its label.
	 */
	protected String getColumnText(Data data) {
		String idRef = data.idRef;
		String label = GlobalURLFragmentAttributeDescriptor.getPropertyLabel(
				data.rootElement, idRef);
		if ("targetURLName".equals(idRef)) {
			return label;
		}
		return StringUtils.defaultIfEmpty(label, "-") + " [" + idRef + "]";
	}
}
