/*
 * Configures a list compare descriptor from an IPluginProperty, keyed by its "elementName" entry
 * and labelled with its label plus a colon.
 */
package com.cyderex.ide.ui.compare.properties;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.ide.units.core.IPluginProperty;

import java.util.ArrayList;
import java.util.List;

public final class ListUnitPropertyDescriptor extends AbstractListPropertyDescriptor implements IUnitPropertyDescriptor {

    public ListUnitPropertyDescriptor(IPluginProperty unitProp, IMFCompareManager compareManager) {
    	super (unitProp.get("elementName"), unitProp.getLabel()+":", true, compareManager);
    	// One attribute column is registered, for the "attributeName" entry with its flag false;
    	// this can only happen after the superclass constructor has run.
    	List<AttributeInfo> attributeInfos = new ArrayList<AttributeInfo>();
    	attributeInfos.add(new AttributeInfo(unitProp.get("attributeName"), false));
    	setAttributeInfos(attributeInfos);
    }

}
