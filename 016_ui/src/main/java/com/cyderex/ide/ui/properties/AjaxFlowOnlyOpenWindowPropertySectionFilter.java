/*
 * Instantiates the Ajax flow filter base with flags false, then true, matching its section.
 */
package com.cyderex.ide.ui.properties;

public final class AjaxFlowOnlyOpenWindowPropertySectionFilter extends
		AbstractAjaxFlowPropertySectionFilter {

	/**
	 * Constructor.
	 */
	public AjaxFlowOnlyOpenWindowPropertySectionFilter() {
		super(false, true);
	}
}
