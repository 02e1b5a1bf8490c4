/*
 * Service method section fixed to the CREATE data service method type, with all behaviour
 * inherited.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.ide.core.DataServiceMethodType;

public final class CreateServiceMethodPropertySection extends AbstractServiceMethodPropertySection {

	public CreateServiceMethodPropertySection() {
		super(DataServiceMethodType.CREATE);
	}

}
