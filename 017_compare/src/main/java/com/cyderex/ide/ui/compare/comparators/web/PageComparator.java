/*
 * Compares page containers on id, name, landmark, protection, roles, URL path, URL name, graph
 * hide and X/Y. It matches AreaComparator without the default and landmarks attributes.
 */
package com.cyderex.ide.ui.compare.comparators.web;

import com.google.common.collect.ImmutableList;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.ui.compare.comparators.WebMLContainerComparator;

import java.util.List;

public final class PageComparator extends WebMLContainerComparator {

	private static final List<String> PROPERTY_IDS;

	static {
		// Entries: 2 id/name + 5 explicit names + 1 hide + the X/Y ids, kept in this order. The
		// list is built once when the class loads and is shared by all instances.
		ImmutableList.Builder<String> builder = ImmutableList.builder();
		WebComparatorsHelper.addIdNamePropertyIds(builder);
		builder.add(AbstractWebMLElementClipboardHandler.LANDMARK.getAttributeName());
		builder.add(AbstractWebMLElementClipboardHandler.PROTECTED_PROPERTY.getAttributeName());
		// The roles and protection names come from the same handler constants as in the area and
		// view comparators, so a change to a constant affects all three.
		builder.add(AbstractWebMLElementClipboardHandler.ROLES_PROPERTY.getAttributeName());
		builder.add(AbstractWebMLElementClipboardHandler.URL_PATH_PROPERTY.getAttributeName());
		builder.add(AbstractWebMLElementClipboardHandler.URL_NAME_PROPERTY.getAttributeName());
		WebComparatorsHelper.addGraphHidePropertyId(builder);
		WebComparatorsHelper.addGraphXYPropertyIds(builder);
		PROPERTY_IDS = builder.build();
	}

	public PageComparator(IMFCompareManager<?> compareManager) {
		super(compareManager);
	}

	@Override
	public List<IPropertyDescriptor> getPropertyDescriptors() {
		// The inherited container descriptors are filtered through getPropertyDescriptorsByIds
		// using PROPERTY_IDS.
		return getPropertyDescriptorsByIds(super.getPropertyDescriptors(), PROPERTY_IDS);
	}

}
