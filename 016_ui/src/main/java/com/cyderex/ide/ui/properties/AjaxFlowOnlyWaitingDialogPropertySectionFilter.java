/*
 * Instantiates the Ajax flow filter base with flags true, then false, matching its section.
 */
package com.cyderex.ide.ui.properties;

public final class AjaxFlowOnlyWaitingDialogPropertySectionFilter extends
		AbstractAjaxFlowPropertySectionFilter {

	/**
	 * Constructor.
	 */
	public AjaxFlowOnlyWaitingDialogPropertySectionFilter() {
		super(true, false);
	}
}
