/*
 * Compares navigation flows by id, name, target, automatic-coupling flag and bend points. These
 * ids come from the parameter-flow handler and the shared helper, and they select from the
 * MFIdComparator descriptors.
 */
package com.cyderex.ide.ui.compare.comparators.web;

import com.google.common.collect.ImmutableList;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.MFIdComparator;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;
import com.cyderex.ide.core.operations.ParameterFlowClipboardHandler;

import java.util.List;

public final class NavigationFlowComparator extends MFIdComparator {

	private static final List<String> PROPERTY_IDS;

	static {
		// Bend points replace the hide and X/Y ids used by the container comparators. The list
		// holds 2 + 2 + 1 = 5 ids, in the order id, name, to, coupling, bend points.
		ImmutableList.Builder<String> builder = ImmutableList.builder();
		WebComparatorsHelper.addIdNamePropertyIds(builder);
		builder.add(ParameterFlowClipboardHandler.TO.getAttributeName());
		builder.add(ParameterFlowClipboardHandler.AUTOMATIC_COUPLING.getAttributeName());
		WebComparatorsHelper.addGraphBendPointsPropertyId(builder);
		PROPERTY_IDS = builder.build();
	}

	public NavigationFlowComparator(IMFCompareManager<?> compareManager) {
		super(compareManager);
	}

	@Override
	public List<IPropertyDescriptor> getPropertyDescriptors() {
		// The five fixed ids are passed with the inherited descriptors to
		// getPropertyDescriptorsByIds.
		return getPropertyDescriptorsByIds(super.getPropertyDescriptors(), PROPERTY_IDS);
	}

}
