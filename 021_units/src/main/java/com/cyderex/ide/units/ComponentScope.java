/*
 * Defines three component scopes, each holding a display label and two flags that say whether a
 * component may act as a view component, as an operation, or as both. isSupportedBy then narrows
 * which scopes a given project type accepts.
 */
package com.cyderex.ide.units;

import com.cyderex.ide.components.core.ComponentsProjectType;

public enum ComponentScope {
	ONLY_VIEW_COMPONENT("View Component", true, false), 
	ONLY_OPERATION("Operation", false, true), 
	BOTH("Both", true, true);
	
	public final String label;
	private final boolean asViewComponent;
	private final boolean asOperation;

	private ComponentScope(String label, boolean asViewComponent, boolean asOperation) {
		this.label = label;
		this.asViewComponent = asViewComponent;
		this.asOperation = asOperation;
	}
	
	public boolean canBeUsedAsViewComponent() {
		return asViewComponent;
	}
	
	public boolean canBeUsedAsOperation() {
		return asOperation;
	}
	
	public boolean isSupportedBy(ComponentsProjectType componentsProjectType) {
		// A WEB_OLD project accepts only ONLY_OPERATION, so BOTH or ONLY_VIEW_COMPONENT with
		// WEB_OLD gives false. Every other project type accepts all three scopes.
		if(componentsProjectType == ComponentsProjectType.WEB_OLD) {
			if(this == ONLY_OPERATION) {
				return true;
			}
			return false;
		}
		return true;
	}

}
