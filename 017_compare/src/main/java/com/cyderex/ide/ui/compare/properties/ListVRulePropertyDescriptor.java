/*
 * Configures a list compare descriptor from a validation-rule property: the key is its
 * @elementName attribute and the label comes from the components label provider plus a colon.
 */
package com.cyderex.ide.ui.compare.properties;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.components.ui.viewers.ComponentsViewers;

import java.util.ArrayList;
import java.util.List;

public final class ListVRulePropertyDescriptor extends AbstractListPropertyDescriptor implements IVRulePropertyDescriptor {

    public ListVRulePropertyDescriptor(IValidationProperty prop, IMFCompareManager compareManager) {
    	super (prop.valueOf("@elementName"), 
    			ComponentsViewers.LABEL_PROVIDER.getText(prop)+":", true, compareManager);
    	// One attribute column is registered, for the property's @attributeName value with its
    	// flag false.
    	List<AttributeInfo> attributeInfos = new ArrayList<AttributeInfo>();
    	attributeInfos.add(new AttributeInfo(prop.valueOf("@attributeName"), false));
    	setAttributeInfos(attributeInfos);
    }
	

}
