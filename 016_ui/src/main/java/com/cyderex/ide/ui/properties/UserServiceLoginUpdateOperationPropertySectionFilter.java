/*
 * Section filter that accepts only user service operations whose type is Login or Update; any
 * other element, including null, is rejected because the instanceof test fails.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.model.IUserServiceOperation;

public class UserServiceLoginUpdateOperationPropertySectionFilter extends WebMLBulkPropertySectionFilter {
	
	@Override
	public boolean evaluateModel(IMFElement model, ISectionDescriptor descriptor) {
		if(model instanceof IUserServiceOperation &&  
			(IUserServiceOperation.Type.Login == ((IUserServiceOperation)model).getType()
			|| IUserServiceOperation.Type.Update == ((IUserServiceOperation)model).getType())){
			return true;
		}
		return false;
	}

}
