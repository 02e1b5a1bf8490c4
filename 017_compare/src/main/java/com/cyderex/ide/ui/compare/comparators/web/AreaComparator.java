/*
 * Compares area containers on the widest set in this package: id and name, default, landmarks,
 * landmark, protection, roles, URL path and URL name, plus graph hide and X/Y. The list is
 * assembled once in a static block and applied on each getPropertyDescriptors call.
 */
package com.cyderex.ide.ui.compare.comparators.web;

import com.google.common.collect.ImmutableList;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.ui.compare.comparators.WebMLContainerComparator;

import java.util.List;

public final class AreaComparator extends WebMLContainerComparator {

	private static final List<String> PROPERTY_IDS;

	static {
		// The count is 2 id/name ids + 7 explicit attribute names + 1 hide id + the X/Y ids. The
		// order of the add calls is the order of the list.
		ImmutableList.Builder<String> builder = ImmutableList.builder();
		WebComparatorsHelper.addIdNamePropertyIds(builder);
		builder.add(AbstractWebMLElementClipboardHandler.DEFAULT_PROPERTY.getAttributeName());
		// Both the landmarks and the landmark attribute names are added. If their names were
		// equal, the builder would keep the duplicate, since ImmutableList allows repeats.
		builder.add(AbstractWebMLElementClipboardHandler.LANDMARKS_PROPERTY.getAttributeName());
		builder.add(AbstractWebMLElementClipboardHandler.LANDMARK.getAttributeName());
		builder.add(AbstractWebMLElementClipboardHandler.PROTECTED_PROPERTY.getAttributeName());
		builder.add(AbstractWebMLElementClipboardHandler.ROLES_PROPERTY.getAttributeName());
		builder.add(AbstractWebMLElementClipboardHandler.URL_PATH_PROPERTY.getAttributeName());
		builder.add(AbstractWebMLElementClipboardHandler.URL_NAME_PROPERTY.getAttributeName());
		WebComparatorsHelper.addGraphHidePropertyId(builder);
		WebComparatorsHelper.addGraphXYPropertyIds(builder);
		PROPERTY_IDS = builder.build();
	}

	public AreaComparator(IMFCompareManager<?> compareManager) {
		super(compareManager);
	}

	@Override
	public List<IPropertyDescriptor> getPropertyDescriptors() {
		// The selection is delegated to the inherited getPropertyDescriptorsByIds over the
		// container descriptors, using the fixed PROPERTY_IDS.
		return getPropertyDescriptorsByIds(super.getPropertyDescriptors(), PROPERTY_IDS);
	}

}
