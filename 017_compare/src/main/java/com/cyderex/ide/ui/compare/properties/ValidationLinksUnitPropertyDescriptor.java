/*
 * Describes an element's VRValidationLink rows as a list with a "linkId" column flagged true and
 * an "action" column flagged false; the plugin property supplies only the label. Its id references
 * are those of every row, concatenated in row order.
 */
package com.cyderex.ide.ui.compare.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.ide.units.core.IPluginProperty;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;

public final class ValidationLinksUnitPropertyDescriptor extends AbstractListPropertyDescriptor implements IUnitPropertyDescriptor {

    public ValidationLinksUnitPropertyDescriptor(IPluginProperty unitProp, IMFCompareManager compareManager) {
    	super ("VRValidationLink", unitProp.getLabel()+":", true, compareManager);
    	List<AttributeInfo> attributeInfos = new ArrayList<AttributeInfo>();
    	attributeInfos.add(new AttributeInfo("linkId", true));
    	attributeInfos.add(new AttributeInfo("action", false));
		setAttributeInfos(attributeInfos);
    }

    @Override
    public List<String> getLastIdRefsList(IMFElement elem, IProject project) {
		List<String> list = new ArrayList<String>();

		for (RowInfo rowInfo : getRowInfos(elem, project)) {
			list.addAll(rowInfo.getLastIdRefs());
		}

		return list;
    }

}
