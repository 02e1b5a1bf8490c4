package com.cyderex.ide.ui.properties;

/**
 * 
 * Mobile Action Flow property section
 * 
 */
public final class ActionFlowMobilePropertySection
		extends
		AbstractActionFlowMobilePropertySection {

	/**
	 * Constructor.
	 */
	public ActionFlowMobilePropertySection() {
		// Passes false to the base, as the other standard action flow classes here do.
		super(false);
	}
}
