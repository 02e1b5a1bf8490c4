/*
 * Restricts a property section to user-service operations of type Register. Any other element,
 * null included, fails the instanceof test, and evaluateModel returns false for it.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.model.IUserServiceOperation;

public class UserServiceRegisterOperationPropertySectionFilter extends
                WebMLBulkPropertySectionFilter {

        public UserServiceRegisterOperationPropertySectionFilter() {
        }

        @Override
        public boolean evaluateModel(IMFElement model, ISectionDescriptor descriptor) {
                return model instanceof IUserServiceOperation
                                && IUserServiceOperation.Type.Register == ((IUserServiceOperation) model).getType();
        }
        
}
