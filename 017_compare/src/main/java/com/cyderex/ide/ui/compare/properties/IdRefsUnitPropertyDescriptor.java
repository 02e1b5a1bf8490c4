/*
 * Adapts an IPluginProperty to an id-references compare descriptor. The attribute name comes from
 * its "attributeName" entry, and the label is the property label with a colon appended.
 */
package com.cyderex.ide.ui.compare.properties;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.IdRefsPropertyDescriptor;
import com.cyderex.ide.units.core.IPluginProperty;

public final class IdRefsUnitPropertyDescriptor extends IdRefsPropertyDescriptor implements IUnitPropertyDescriptor {

    public IdRefsUnitPropertyDescriptor(IPluginProperty unitProp, IMFCompareManager compareManager) {
    	super (unitProp.get("attributeName"), unitProp.getLabel()+":", true, compareManager);
    }
    
}
