/*
 * Compares IOperationUnits elements: the constructor passes that type and the compare manager to
 * the parent static comparator, and nothing else is added.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.MFStaticComparator;
import com.cyderex.ide.model.IOperationUnits;

public final class OperationUnitsComparator extends MFStaticComparator {
	
	public OperationUnitsComparator(IMFCompareManager compareManager) {
		super(IOperationUnits.class, compareManager);
	}
	
}
