package com.cyderex.commons.mf.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;

/**
 * The node of an element that stands at most once under its parent (matched by its kind).
 */
public class MFStaticComparator extends AbstractMFStructureComparator {

	private final Class<? extends IMFElement> publicType;

	public MFStaticComparator(Class<? extends IMFElement> publicType, IMFCompareManager compareManager) {
		super(compareManager);
		this.publicType = publicType;
	}

	public Class<? extends IMFElement> getPublicType() {
		return publicType;
	}

	@Override
	protected String computeKey() {
		return publicType.getName();
	}
}
