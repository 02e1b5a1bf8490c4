package com.cyderex.commons.mf.ui.compare.comparators;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;

/**
 * Nodes matched by the name of their element.
 */
public class NameComparator extends AbstractMFStructureComparator {

	public NameComparator(IMFCompareManager compareManager) {
		super(compareManager);
	}

	@Override
	protected String computeKey() {
		return getElement().valueOf("@name");
	}
}
