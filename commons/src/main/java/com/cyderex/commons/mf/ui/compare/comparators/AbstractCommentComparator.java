/*
 * Makes the comment of an element a leaf node in the compare tree. It lists no child elements, so
 * the base class builds no child nodes for it, and its only compared property is one text
 * descriptor, so its content is a single line.
 */
package com.cyderex.commons.mf.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * The comment of an element: a single node compared by its text.
 */
public abstract class AbstractCommentComparator extends MFStaticComparator {

	protected AbstractCommentComparator(Class<? extends IMFElement> publicType, IMFCompareManager compareManager) {
		super(publicType, compareManager);
	}

	@Override
	public List<IMFElement> getChildElements() {
		return new ArrayList<IMFElement>();
	}

	@Override
	public List<IPropertyDescriptor> getPropertyDescriptors() {
		List<IPropertyDescriptor> list = new ArrayList<IPropertyDescriptor>();
		// This replaces the attribute descriptors of the base class instead of adding to them; "."
		// and the label "Comment:" are passed as they stand.
		list.add(getCompareManager().getPropertyDescriptorFactory().createTextDescriptor(".", "Comment:", true));
		return list;
	}
}
