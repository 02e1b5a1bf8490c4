/*
 * Specialises the layout sub-unit comparison for links by reporting "link" as the base attribute
 * name that the parent class asks for.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;

public final class LayoutLinkComparator extends AbstractLayoutSubUnitComparator {

	public LayoutLinkComparator(IMFCompareManager compareManager) {
		super(compareManager);
	}

	@Override
	protected String getBaseAttributeName() {
		return "link"; //$NON-NLS-1$
	}
	
}
