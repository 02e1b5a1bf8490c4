package com.cyderex.ide.ui.properties;

import com.cyderex.ide.core.DataServiceMethodType;

/**
 * Property section for the basic settings of delete methods
 */
public final class DeleteServiceMethodPropertySection extends
		AbstractServiceMethodPropertySection {
	
	/**
	 * Builds a property section for the basic settings of delete methods
	 */
	public DeleteServiceMethodPropertySection() {
		// Binds the shared service method section to the DELETE method type.
		super(DataServiceMethodType.DELETE);
	}
}
