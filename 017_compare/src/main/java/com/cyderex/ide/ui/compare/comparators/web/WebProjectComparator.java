/*
 * Compares the web project, bound to IWebProject, on four properties: output path, back-end base
 * URL, app name and URL path.
 */
package com.cyderex.ide.ui.compare.comparators.web;

import com.google.common.collect.ImmutableList;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.MFStaticComparator;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.core.operations.WebProjectClipboardHandler;
import com.cyderex.ide.model.IWebProject;

import java.util.List;

public final class WebProjectComparator extends MFStaticComparator {

	private static final List<String> PROPERTY_IDS;

	static {
		// Three ids come from the project handler. The URL path comes from the element handler,
		// the same constant the page, area and view comparators use.
		ImmutableList.Builder<String> builder = ImmutableList.builder();
		builder.add(WebProjectClipboardHandler.OUTPUT_PATH_ATTRIBUTE_DESCRIPTOR.getAttributeName());
		builder.add(WebProjectClipboardHandler.BACK_END_BASE_URL_PROPERTY.getAttributeName());
		builder.add(WebProjectClipboardHandler.APP_NAME_PROPERTY.getAttributeName());
		builder.add(AbstractWebMLElementClipboardHandler.URL_PATH_PROPERTY.getAttributeName());
		// The list is built once at class load and holds four ids in insertion order.
		PROPERTY_IDS = builder.build();
	}

	public WebProjectComparator(IMFCompareManager<?> compareManager) {
		// IWebProject.class ties this static comparator to the project type.
		super(IWebProject.class, compareManager);
	}

	@Override
	public List<IPropertyDescriptor> getPropertyDescriptors() {
		// The fixed four ids are passed to getPropertyDescriptorsByIds together with the inherited
		// descriptors.
		return getPropertyDescriptorsByIds(super.getPropertyDescriptors(), PROPERTY_IDS);
	}

}
