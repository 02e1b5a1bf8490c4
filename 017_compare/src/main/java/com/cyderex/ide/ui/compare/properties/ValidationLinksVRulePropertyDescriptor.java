package com.cyderex.ide.ui.compare.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.components.ui.viewers.ComponentsViewers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;

/**
 * Describes an element's VRValidationLink rows as a list with a "linkId" column flagged true and
 * an "action" column flagged false; the validation property supplies only the label, through the
 * components label provider.
 */
public final class ValidationLinksVRulePropertyDescriptor extends AbstractListPropertyDescriptor implements IVRulePropertyDescriptor {

    public ValidationLinksVRulePropertyDescriptor(IValidationProperty prop, IMFCompareManager compareManager) {
    	super ("VRValidationLink", 
    			ComponentsViewers.LABEL_PROVIDER.getText(prop)+":", true, compareManager);
    	List<AttributeInfo> attributeInfos = new ArrayList<AttributeInfo>();
    	attributeInfos.add(new AttributeInfo("linkId", true));
    	attributeInfos.add(new AttributeInfo("action", false));
		setAttributeInfos(attributeInfos);
    }
	
    /**
     * Concatenates each row's last id references in row order; duplicates are kept, and no rows
     * give an empty list.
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
