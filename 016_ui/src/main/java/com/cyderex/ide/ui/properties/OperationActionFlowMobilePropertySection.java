/*
 * Passes true to the mobile action-flow section constructor, whose meaning that superclass
 * defines.
 */
package com.cyderex.ide.ui.properties;

public final class OperationActionFlowMobilePropertySection extends
		AbstractActionFlowMobilePropertySection {

	public OperationActionFlowMobilePropertySection() {
		super(true);
	}
	
}
