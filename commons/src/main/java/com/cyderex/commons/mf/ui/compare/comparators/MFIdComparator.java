package com.cyderex.commons.mf.ui.compare.comparators;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;

/**
 * Nodes matched by the id of their element.
 */
public class MFIdComparator extends AbstractMFStructureComparator {

	public MFIdComparator(IMFCompareManager compareManager) {
		super(compareManager);
	}

	@Override
	protected String computeKey() {
		return getElement().valueOf("@id");
	}
}
