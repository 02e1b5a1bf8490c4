/*
 * Accepts a model only if it is an IAssociation whose sourceClass or targetClass attribute is
 * exactly MUser; for example source MUser with target Order passes, while two other ids fail.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IAssociation;

public final class AppUserAssociationMobilePropertySectionFilter
		extends
		AbstractMappingMobilePropertySectionFilter {

	/* (non-Javadoc)
	 * @see com.cyderex.ide.ui.properties.AbstractMappingMobilePropertySectionFilter#checkType(com.cyderex.commons.mf.IMFElement)
	 */
	@Override
	boolean checkType(IMFElement model) {

		if (!(model instanceof IAssociation)) {
			return false;
		}

		final String sourceDomainClassId = model.valueOf("@sourceClass");
		final String targetDomainClassId = model.valueOf("@targetClass");

		// A null attribute value simply fails equals rather than throwing.
		if (!"MUser".equals(sourceDomainClassId)
				&& !"MUser".equals(targetDomainClassId)) {
			return false;
		}

		return true;
	}
}
