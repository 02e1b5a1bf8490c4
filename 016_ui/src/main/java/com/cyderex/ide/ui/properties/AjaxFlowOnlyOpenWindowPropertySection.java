/*
 * Instantiates the Ajax flow section base with flags false, then true.
 */
package com.cyderex.ide.ui.properties;

public final class AjaxFlowOnlyOpenWindowPropertySection extends
		AbstractAjaxFlowPropertySection {

	/**
	 * Constructor.
	 */
	public AjaxFlowOnlyOpenWindowPropertySection() {
		super(false, true);
	}
}
