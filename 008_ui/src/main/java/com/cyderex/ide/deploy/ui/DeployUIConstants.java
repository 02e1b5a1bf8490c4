package com.cyderex.ide.deploy.ui;

/**
 * The Class DeployUIConstants.
 */
public final class DeployUIConstants {
	
	/** The Constant RUNTIME_PREFERENCE_PAGE_ID. */
	public static final String RUNTIME_PREFERENCE_PAGE_ID = "com.cyderex.ide.ui.preferences.RuntimePreferencePage";

	/**
	 * Instantiates a new deploy ui constants.
	 */
	private DeployUIConstants() {
		
	}
}
