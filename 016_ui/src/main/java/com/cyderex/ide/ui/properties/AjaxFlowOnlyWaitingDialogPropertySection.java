/*
 * Instantiates the Ajax flow section base with flags true, then false.
 */
package com.cyderex.ide.ui.properties;

public final class AjaxFlowOnlyWaitingDialogPropertySection extends
		AbstractAjaxFlowPropertySection {

	/**
	 * Constructor.
	 */
	public AjaxFlowOnlyWaitingDialogPropertySection() {
		super(true, false);
	}
}
