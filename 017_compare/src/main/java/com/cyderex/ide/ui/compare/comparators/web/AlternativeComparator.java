/*
 * Compares alternatives by id, name, default flag, graph-hide flag and X/Y position. The id list
 * is built once at class load and used to select from the MFIdComparator descriptors.
 */
package com.cyderex.ide.ui.compare.comparators.web;

import com.google.common.collect.ImmutableList;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.MFIdComparator;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;

import java.util.List;

public final class AlternativeComparator extends MFIdComparator {

	private static final List<String> PROPERTY_IDS;

	static {
		// Order here is id, name, default, hide, then each X/Y id. That is 2 + 1 + 1 entries plus
		// however many X/Y descriptors the handler lists.
		ImmutableList.Builder<String> builder = ImmutableList.builder();
		WebComparatorsHelper.addIdNamePropertyIds(builder);
		builder.add(AbstractWebMLElementClipboardHandler.DEFAULT_PROPERTY.getAttributeName());
		WebComparatorsHelper.addGraphHidePropertyId(builder);
		WebComparatorsHelper.addGraphXYPropertyIds(builder);
		PROPERTY_IDS = builder.build();
	}

	public AlternativeComparator(IMFCompareManager<?> compareManager) {
		super(compareManager);
	}

	@Override
	public List<IPropertyDescriptor> getPropertyDescriptors() {
		// The inherited descriptors are handed to getPropertyDescriptorsByIds with the shared
		// immutable id list, so each call works from the same fixed set of ids.
		return getPropertyDescriptorsByIds(super.getPropertyDescriptors(), PROPERTY_IDS);
	}

}
