/*
 * Compares the web model singleton, bound to IWebModel, on one property only: its home web view.
 */
package com.cyderex.ide.ui.compare.comparators.web;

import com.google.common.collect.ImmutableList;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.MFStaticComparator;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;
import com.cyderex.ide.core.operations.WebModelClipboardHandler;
import com.cyderex.ide.model.IWebModel;

import java.util.List;

public final class WebModelComparator extends MFStaticComparator {

	private static final List<String> PROPERTY_IDS;

	static {
		ImmutableList.Builder<String> builder = ImmutableList.builder();
		// The list holds exactly one id. No id or name entry is added, unlike the element
		// comparators built on MFIdComparator.
		builder.add(WebModelClipboardHandler.HOME_WEB_VIEW_PROPERTY.getAttributeName());
		PROPERTY_IDS = builder.build();
	}

	public WebModelComparator(IMFCompareManager<?> compareManager) {
		super(IWebModel.class, compareManager);
	}

	@Override
	public List<IPropertyDescriptor> getPropertyDescriptors() {
		// The one-id list is passed with the MFStaticComparator descriptors to
		// getPropertyDescriptorsByIds, so the result rests on that single id.
		return getPropertyDescriptorsByIds(super.getPropertyDescriptors(), PROPERTY_IDS);
	}

}
