/*
 * Compares a text element named by the plugin property's "elementName" entry, passing ISubEvent as
 * the element type and using the property label plus a colon.
 */
package com.cyderex.ide.ui.compare.properties;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.TextElementPropertyDescriptor;
import com.cyderex.ide.model.ISubEvent;
import com.cyderex.ide.units.core.IPluginProperty;

public final class WebMLTextEventElementPropertyDescriptor extends TextElementPropertyDescriptor implements IUnitPropertyDescriptor {

    public WebMLTextEventElementPropertyDescriptor(IPluginProperty unitProp, IMFCompareManager compareManager) {
    	super (unitProp.get("elementName"), ISubEvent.class, unitProp.getLabel()+":", true, compareManager);
    }

}
