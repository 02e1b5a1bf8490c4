/*
 * Limits the comparison of an abstract page container to its id, name, graph-hide flag and graph
 * X/Y position, drawn from the properties WebMLContainerComparator provides.
 */
package com.cyderex.ide.ui.compare.comparators.web;

import com.google.common.collect.ImmutableList;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;
import com.cyderex.ide.ui.compare.comparators.WebMLContainerComparator;

import java.util.List;

public final class AbstractPageComparator extends WebMLContainerComparator {

	private static final List<String> PROPERTY_IDS;

	static {
		// The builder keeps insertion order, so the list reads id, name, hide, then the X/Y ids. A
		// null attribute name would make ImmutableList throw and fail class loading.
		ImmutableList.Builder<String> builder = ImmutableList.builder();
		WebComparatorsHelper.addIdNamePropertyIds(builder);
		WebComparatorsHelper.addGraphHidePropertyId(builder);
		WebComparatorsHelper.addGraphXYPropertyIds(builder);
		PROPERTY_IDS = builder.build();
	}

	public AbstractPageComparator(IMFCompareManager<?> compareManager) {
		super(compareManager);
	}

	@Override
	public List<IPropertyDescriptor> getPropertyDescriptors() {
		// The inherited descriptors are passed with PROPERTY_IDS to getPropertyDescriptorsByIds,
		// so the static block alone decides what this comparator shows.
		return getPropertyDescriptorsByIds(super.getPropertyDescriptors(), PROPERTY_IDS);
	}

}
