package com.cyderex.ide.ui.properties;

import com.cyderex.ide.core.DataServiceMethodType;

/**
 * Selects data service methods of the delete type.
 */
public final class DeleteServiceMethodPropertySectionFilter extends
		AbstractServiceMethodPropertySectionFilter {
	
	/**
	 * Builds a filter for delete methods.
	 */
	public DeleteServiceMethodPropertySectionFilter() {
		// Binds the shared method filter to the DELETE method type.
		super(DataServiceMethodType.DELETE);
	}
}
