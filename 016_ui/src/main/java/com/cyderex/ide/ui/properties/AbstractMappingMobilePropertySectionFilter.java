/*
 * Narrows the mobile section filter so that a model passes only when the subclass's checkType
 * accepts it.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;

abstract class AbstractMappingMobilePropertySectionFilter extends
		MobilePropertySectionFilter {

	@Override
	protected boolean doEvaluateModel(IMFElement modelObject,
			ISectionDescriptor descriptor) {
		if (!checkType(modelObject)) {
			return false;
		}
		return true;

	}

	/**
	 * The type test each subclass supplies; it is package-private, so only classes in this package
	 * can implement it.
	 */
	abstract boolean checkType(IMFElement model);

}
