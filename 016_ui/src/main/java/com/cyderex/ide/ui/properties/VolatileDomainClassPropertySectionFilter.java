/*
 * Accepts only domain class elements that DomainModelHelper reports as volatile. Anything else,
 * including null, fails the instanceof test, and evaluateModel returns false for it.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IDomainClass;

public final class VolatileDomainClassPropertySectionFilter extends AbstractPersistentPropertySectionFilter {

        @Override
        public boolean evaluateModel(IMFElement model, ISectionDescriptor descriptor) {
                if( model instanceof IDomainClass && DomainModelHelper.isVolatile(model)) {
                        return true;
                }
                else {
                        return false;
                }
        }
}
