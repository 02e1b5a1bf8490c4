/*
 * Passes true to the web action-flow section constructor, whose meaning that superclass defines.
 */
package com.cyderex.ide.ui.properties;

public final class OperationActionFlowWebPropertySection extends
		AbstractActionFlowWebPropertySection {

	public OperationActionFlowWebPropertySection() {
		super(true);
	}

}
