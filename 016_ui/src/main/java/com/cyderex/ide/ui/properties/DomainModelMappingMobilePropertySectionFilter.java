/*
 * Shows the mobile mapping section only for elements that are domain models.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IDomainModel;

public final class DomainModelMappingMobilePropertySectionFilter extends
AbstractMappingMobilePropertySectionFilter {

	@Override
	boolean checkType(final IMFElement model) {
		return model instanceof IDomainModel;
	}
}
