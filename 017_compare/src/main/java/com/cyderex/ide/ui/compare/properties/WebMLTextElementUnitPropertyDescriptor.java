/*
 * Wraps an IUnitProperty as a text-element property descriptor, handing the parent the property's
 * "elementName" value, its label plus a colon (a label "Name" becomes "Name:"), ISubUnit.class,
 * true and the compare manager.
 */
package com.cyderex.ide.ui.compare.properties;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.TextElementPropertyDescriptor;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.units.core.IUnitProperty;

public final class WebMLTextElementUnitPropertyDescriptor
		extends TextElementPropertyDescriptor
		implements IUnitPropertyDescriptor {

	public WebMLTextElementUnitPropertyDescriptor(IUnitProperty unitProp, IMFCompareManager compareManager) {
		super(unitProp.get("elementName"), ISubUnit.class, unitProp.getLabel() + ':', true, compareManager); //$NON-NLS-1$
	}

}
