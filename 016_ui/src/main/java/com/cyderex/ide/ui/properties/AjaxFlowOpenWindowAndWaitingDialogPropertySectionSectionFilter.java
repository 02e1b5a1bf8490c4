/*
 * Instantiates the Ajax flow filter base with both flags true, the same pair its section passes.
 */
package com.cyderex.ide.ui.properties;

public final class AjaxFlowOpenWindowAndWaitingDialogPropertySectionSectionFilter
		extends AbstractAjaxFlowPropertySectionFilter {

	/**
	 * Constructor.
	 */
	public AjaxFlowOpenWindowAndWaitingDialogPropertySectionSectionFilter() {
		super(true, true);
	}
}
