package com.cyderex.commons.mf.ui.compare.comparators;

import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;

/**
 * A compared property of a node.
 */
public interface IMFPropertyComparator extends IMFBaseComparator {

	IPropertyDescriptor getPropertyDescriptor();
}
