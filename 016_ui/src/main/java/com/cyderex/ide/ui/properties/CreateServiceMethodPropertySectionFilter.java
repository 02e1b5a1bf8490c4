/*
 * Filter counterpart of the create service method section, fixing the abstract filter to the
 * CREATE method type.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.ide.core.DataServiceMethodType;

public final class CreateServiceMethodPropertySectionFilter extends AbstractServiceMethodPropertySectionFilter {

	public CreateServiceMethodPropertySectionFilter() {
		super(DataServiceMethodType.CREATE);
	}

}
