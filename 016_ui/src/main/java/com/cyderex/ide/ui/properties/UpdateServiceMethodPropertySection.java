/*
 * A service method property section that adds nothing but fixing the method type to
 * DataServiceMethodType.UPDATE.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.ide.core.DataServiceMethodType;

public final class UpdateServiceMethodPropertySection extends AbstractServiceMethodPropertySection {
	
	public UpdateServiceMethodPropertySection() {
		super(DataServiceMethodType.UPDATE);
	}
}
