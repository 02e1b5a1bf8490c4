/*
 * Instantiates the Ajax flow section base with both of its flags set to true.
 */
package com.cyderex.ide.ui.properties;

public final class AjaxFlowOpenWindowAndWaitingDialogPropertySectionSection
		extends AbstractAjaxFlowPropertySection {

	/**
	 * Constructor.
	 */
	public AjaxFlowOpenWindowAndWaitingDialogPropertySectionSection() {
		super(true, true);
	}
}
