/*
 * Compares IContentUnits elements: the constructor passes that type and the compare manager to the
 * parent static comparator, and nothing else is added.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.MFStaticComparator;
import com.cyderex.ide.model.IContentUnits;

public final class ContentUnitsComparator extends MFStaticComparator {
	
	public ContentUnitsComparator(IMFCompareManager compareManager) {
		super(IContentUnits.class, compareManager);
	}
	
}
