/*
 * Adapts a validation-rule property to an id-references compare descriptor. The attribute name is
 * read from the property's @attributeName attribute, and the label is the text from the shared
 * components label provider followed by a colon.
 */
package com.cyderex.ide.ui.compare.properties;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.IdRefsPropertyDescriptor;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.components.ui.viewers.ComponentsViewers;

public final class IdRefsVRulePropertyDescriptor extends IdRefsPropertyDescriptor implements IVRulePropertyDescriptor {
	
    public IdRefsVRulePropertyDescriptor(IValidationProperty prop, IMFCompareManager compareManager) {
    	super (prop.valueOf("@attributeName"), 
    			ComponentsViewers.LABEL_PROVIDER.getText(prop)+":", true, compareManager);
    }
	

}
