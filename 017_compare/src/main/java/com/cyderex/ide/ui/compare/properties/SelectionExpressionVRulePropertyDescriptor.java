/*
 * Compares an attribute that holds a selection expression, named by the validation property's
 * @attributeName attribute and labelled through the components label provider, with no default
 * value.
 */
package com.cyderex.ide.ui.compare.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.AttributePropertyDescriptor;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.components.ui.viewers.ComponentsViewers;
import com.cyderex.ide.core.SelectionExpressionHelper;

import java.util.List;

import org.eclipse.core.resources.IProject;

public final class SelectionExpressionVRulePropertyDescriptor extends AttributePropertyDescriptor implements IVRulePropertyDescriptor {

    public SelectionExpressionVRulePropertyDescriptor(IValidationProperty prop, IMFCompareManager compareManager) {
    	super (prop.valueOf("@attributeName"), ComponentsViewers.LABEL_PROVIDER.getText(prop)+":", true, null, compareManager);
    }
    
    /**
     * The id references are the condition ids that SelectionExpressionHelper extracts from the
     * element's value for the attribute named by this descriptor's id.
     */
    @Override
    public List<String> getLastIdRefsList(IMFElement elem, IProject project) {
		return SelectionExpressionHelper.getConditionIds(
				elem.valueOf('@' + getId()));
    }
    
}
