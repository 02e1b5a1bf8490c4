/*
 * Compares web views on id, name, home element, login panel, protection, roles, URL path and URL
 * name. Unlike the page and area comparators, it adds no graph hide or X/Y ids.
 */
package com.cyderex.ide.ui.compare.comparators.web;

import com.google.common.collect.ImmutableList;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.ui.compare.comparators.WebMLContainerComparator;

import java.util.List;

public final class WebViewComparator extends WebMLContainerComparator {

	private static final List<String> PROPERTY_IDS;

	static {
		// The list holds 2 + 6 = 8 ids in add order. It is built once and shared by every
		// instance.
		ImmutableList.Builder<String> builder = ImmutableList.builder();
		WebComparatorsHelper.addIdNamePropertyIds(builder);
		// The home element and login panel attribute names appear only here among these
		// comparators.
		builder.add(AbstractWebMLElementClipboardHandler.HOME_ELEMENT_PROPERTY.getAttributeName());
		builder.add(AbstractWebMLElementClipboardHandler.LOGIN_PANEL_PROPERTY.getAttributeName());
		builder.add(AbstractWebMLElementClipboardHandler.PROTECTED_PROPERTY.getAttributeName());
		builder.add(AbstractWebMLElementClipboardHandler.ROLES_PROPERTY.getAttributeName());
		builder.add(AbstractWebMLElementClipboardHandler.URL_PATH_PROPERTY.getAttributeName());
		builder.add(AbstractWebMLElementClipboardHandler.URL_NAME_PROPERTY.getAttributeName());
		PROPERTY_IDS = builder.build();
	}

	public WebViewComparator(IMFCompareManager<?> compareManager) {
		super(compareManager);
	}

	@Override
	public List<IPropertyDescriptor> getPropertyDescriptors() {
		// The container descriptors from WebMLContainerComparator are passed with the eight ids to
		// getPropertyDescriptorsByIds.
		return getPropertyDescriptorsByIds(super.getPropertyDescriptors(), PROPERTY_IDS);
	}

}
