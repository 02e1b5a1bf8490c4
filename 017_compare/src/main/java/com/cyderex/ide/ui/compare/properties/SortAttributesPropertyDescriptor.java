/*
 * Describes a list of sort entries for comparison, each row having two columns: the
 * "attributeName" entry flagged true and an "order" column flagged false. Its id references are
 * gathered from all rows.
 */
package com.cyderex.ide.ui.compare.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.ide.units.core.IPluginProperty;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;

public final class SortAttributesPropertyDescriptor extends AbstractListPropertyDescriptor implements IUnitPropertyDescriptor {

    public SortAttributesPropertyDescriptor(IPluginProperty unitProp, IMFCompareManager compareManager) {
    	super (unitProp.get("elementName"), unitProp.getLabel()+":", true, compareManager);
    	List<AttributeInfo> attributeInfos = new ArrayList<AttributeInfo>();
    	attributeInfos.add(new AttributeInfo(unitProp.get("attributeName"), true));
    	attributeInfos.add(new AttributeInfo("order", false));
		setAttributeInfos(attributeInfos);
    }

    /**
     * Concatenates each row's last id references in row order; duplicates are kept, and an element
     * with no rows gives an empty list.
     */
    @Override
    public List<String> getLastIdRefsList(IMFElement elem, IProject project) {
		List<String> list = new ArrayList<String>();

		for (RowInfo rowInfo : getRowInfos(elem, project)) {
			list.addAll(rowInfo.getLastIdRefs());
		}

		return list;
    }

}
