/*
 * Accepts domain classes for the mobile mapping section, but rejects the class whose id attribute
 * is "MRole" and any model that is not a domain class.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IDomainClass;

public final class DomainClassMappingMobilePropertySectionFilter
		extends
		AbstractMappingMobilePropertySectionFilter {
	@Override
	boolean checkType(IMFElement model) {
		if (!(model instanceof IDomainClass)) {
			return false;
		}
		if ("MRole".equals(model.valueOf("@id"))) {
			return false;
		}
		return true;
	}
}
