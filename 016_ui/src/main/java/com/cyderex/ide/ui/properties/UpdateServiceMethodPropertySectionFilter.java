/*
 * A service method section filter that adds nothing but fixing the method type to
 * DataServiceMethodType.UPDATE.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.ide.core.DataServiceMethodType;

public final class UpdateServiceMethodPropertySectionFilter extends AbstractServiceMethodPropertySectionFilter {
	
	public UpdateServiceMethodPropertySectionFilter(){
		super(DataServiceMethodType.UPDATE);
	}
}
