/*
 * Adapts an IPluginProperty to a password compare descriptor, using its "attributeName" and
 * "defaultValue" entries and its label with a colon appended.
 */
package com.cyderex.ide.ui.compare.properties;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.PasswordPropertyDescriptor;
import com.cyderex.ide.units.core.IPluginProperty;

public final class PasswordUnitPropertyDescriptor extends PasswordPropertyDescriptor implements IUnitPropertyDescriptor {

    public PasswordUnitPropertyDescriptor(IPluginProperty unitProp, IMFCompareManager compareManager) {
    	super (unitProp.get("attributeName"), unitProp.getLabel()+":", true, unitProp.get("defaultValue"), compareManager);
    }
    
}
