package com.cyderex.ide.core.web;

public final class WebCore {

	//
	// Members
	//

	private static WebCore instance;

	//
	// Constructor
	//
	
	private WebCore() {
	}

	//
	// Public Methods
	//

	/**
	 * @return the lazily created shared instance
	 */
	public static final WebCore getDefault() {
		// Created on the first call and returned unchanged on later calls.
		if (WebCore.instance == null) {
			WebCore.instance = new WebCore();
		}
		return WebCore.instance;
	}
}
