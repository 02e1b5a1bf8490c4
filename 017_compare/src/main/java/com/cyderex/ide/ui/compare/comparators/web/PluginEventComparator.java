/*
 * Subclasses the same-named comparator in the parent package and removes the validate property
 * from its descriptors.
 */
package com.cyderex.ide.ui.compare.comparators.web;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;
import com.cyderex.ide.core.operations.AbstractEventClipboardHandler;

import java.util.List;

public class PluginEventComparator extends com.cyderex.ide.ui.compare.comparators.PluginEventComparator {

	public PluginEventComparator(IMFCompareManager<?> compareManager) {
		super(compareManager);
	}

	@Override
	public List<IPropertyDescriptor> getPropertyDescriptors() {
		// The result is a new mutable list on each call. It holds the parent's descriptors in
		// their original order.
		List<IPropertyDescriptor> list = Lists.newArrayList();
		
		for(IPropertyDescriptor pd : super.getPropertyDescriptors()) {
			// Only descriptors whose id equals the validate attribute name are dropped. If the
			// parent supplies two such descriptors, both are removed.
			if(AbstractEventClipboardHandler.VALIDATE.getAttributeName().equals(pd.getId())) continue;
			list.add(pd);
		}
		
		return list;
	}
}
