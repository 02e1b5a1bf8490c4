package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.IMFRootElement;

/**
 * What a post-update strategy is given: the root element being fixed.
 */
public class MFPostUpdater {

	private final IMFRootElement rootElement;

	public MFPostUpdater(IMFRootElement rootElement) {
		this.rootElement = rootElement;
	}

	public IMFRootElement getRootElement() {
		return rootElement;
	}
}
