/*
 * Compares a text element named by the validation property's @elementName attribute, passing
 * ISubVRule as the element type and labelling it through the components label provider with a
 * colon appended.
 */
package com.cyderex.ide.ui.compare.properties;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.TextElementPropertyDescriptor;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.components.ui.viewers.ComponentsViewers;
import com.cyderex.ide.model.ISubVRule;

public final class WebMLTextElementVRulePropertyDescriptor extends TextElementPropertyDescriptor implements IVRulePropertyDescriptor {

    public WebMLTextElementVRulePropertyDescriptor(IValidationProperty prop, IMFCompareManager compareManager) {
    	super (prop.valueOf("@elementName"), ISubVRule.class,
    			ComponentsViewers.LABEL_PROVIDER.getText(prop)+":", true, compareManager);
    }
	

}
