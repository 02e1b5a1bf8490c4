/*
 * Compares IDataModel elements: the constructor passes that type and the compare manager to the
 * parent static comparator, adding no behaviour.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.MFStaticComparator;
import com.cyderex.ide.model.IDataModel;

public final class DataModelComparator extends MFStaticComparator {
	
	public DataModelComparator(IMFCompareManager compareManager) {
		super(IDataModel.class, compareManager);
	}
	
}
