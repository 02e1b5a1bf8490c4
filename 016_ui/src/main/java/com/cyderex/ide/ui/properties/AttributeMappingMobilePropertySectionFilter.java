/*
 * Accepts an element for the attribute mapping section only if all of these hold: it is an
 * attribute, it has a parent domain class, that class's id is not "MRole", and any special
 * behavior it has allows mapping.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IMFSpecialBehavior;

public final class AttributeMappingMobilePropertySectionFilter extends
    AbstractMappingMobilePropertySectionFilter {


	boolean checkType(IMFElement model) {
		if (!(model instanceof IAttribute)) {
            return false;
        }

		IAttribute attribute = (IAttribute) model;
		IDomainClass dClass = attribute.getParentDomainClass();

		// The null check has to come first, because a missing parent class rejects the element
		// before valueOf is called on it.
		if (dClass == null || "MRole".equals(dClass.valueOf("@id"))) {
            return false;
        }

		IMFSpecialBehavior specialBehavior = attribute.getSpecialBehavior();

		// An attribute with no special behavior passes.
		if (specialBehavior != null && !specialBehavior.canBeMapped()) {
            return false;
        }

		return true;
	}

}
