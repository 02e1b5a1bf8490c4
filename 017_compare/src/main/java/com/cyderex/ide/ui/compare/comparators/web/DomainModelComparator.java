/*
 * Registers a comparator for IDomainModel that offers no properties at all, so no property rows
 * come from this level.
 */
package com.cyderex.ide.ui.compare.comparators.web;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.MFStaticComparator;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;
import com.cyderex.ide.model.IDomainModel;

import java.util.List;

public final class DomainModelComparator extends MFStaticComparator {

	public DomainModelComparator(IMFCompareManager<?> compareManager) {
		// IDomainModel.class is passed up so MFStaticComparator is bound to that model type.
		super(IDomainModel.class, compareManager);
	}

	@Override
	public List<IPropertyDescriptor> getPropertyDescriptors() {
		// A new empty mutable list is returned on every call, not a shared constant.
		return Lists.newArrayList();
	}

}
