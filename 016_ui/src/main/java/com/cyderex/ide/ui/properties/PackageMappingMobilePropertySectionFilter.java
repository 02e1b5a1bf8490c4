/*
 * Shows the mobile mapping tabs only for IPackage selections; null fails the instanceof test.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IPackage;

public final class PackageMappingMobilePropertySectionFilter extends AbstractMappingMobilePropertySectionFilter {
	@Override
	boolean checkType(IMFElement selectedObject) {
		return selectedObject instanceof IPackage;
	}

}
