/*
 * Compares an attribute that holds a selection expression. The attribute is named by the plugin
 * property's "attributeName" entry, and no default value is given.
 */
package com.cyderex.ide.ui.compare.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.AttributePropertyDescriptor;
import com.cyderex.ide.core.SelectionExpressionHelper;
import com.cyderex.ide.units.core.IPluginProperty;

import java.util.List;

import org.eclipse.core.resources.IProject;

public final class SelectionExpressionUnitPropertyDescriptor extends AttributePropertyDescriptor implements IUnitPropertyDescriptor {

    public SelectionExpressionUnitPropertyDescriptor(IPluginProperty unitProp, IMFCompareManager compareManager) {
    	super (unitProp.get("attributeName"), unitProp.getLabel()+":", true, null, compareManager);
    }
	
    /**
     * The id references are the condition ids that SelectionExpressionHelper extracts from the
     * value of the attribute named by this descriptor's id.
     */
    @Override
    public List<String> getLastIdRefsList(IMFElement elem, IProject project) {
		return SelectionExpressionHelper.getConditionIds(
				elem.valueOf('@' + getId()));
    }
}
