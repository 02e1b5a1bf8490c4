/*
 * Compares built-in events using every MFIdComparator descriptor except the one whose id matches
 * the validate attribute name.
 */
package com.cyderex.ide.ui.compare.comparators.web;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.MFIdComparator;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;
import com.cyderex.ide.core.operations.AbstractEventClipboardHandler;

import java.util.List;

public class BuiltinEventComparator extends MFIdComparator {

	public BuiltinEventComparator(IMFCompareManager<?> compareManager) {
		super(compareManager);
	}

	@Override
	public List<IPropertyDescriptor> getPropertyDescriptors() {
		// A fresh ArrayList is built on each call, so a caller may change the result without
		// affecting later calls.
		List<IPropertyDescriptor> list = Lists.newArrayList();
		
		for(IPropertyDescriptor pd : super.getPropertyDescriptors()) {
			// equals is called on the attribute name, so a descriptor with a null id is kept
			// rather than throwing. The remaining descriptors keep their inherited order.
			if(AbstractEventClipboardHandler.VALIDATE.getAttributeName().equals(pd.getId())) continue;
			list.add(pd);
		}
		
		return list;
	}
}
