/*
 * Passes true to the action-flow section filter constructor, whose meaning that superclass
 * defines.
 */
package com.cyderex.ide.ui.properties;

public final class OperationActionFlowPropertySectionFilter extends
		AbstractActionFlowPropertySectionFilter {

	public OperationActionFlowPropertySectionFilter() {
		super(true);
	}
	
}
