/*
 * Details section for a web project sheet. It drops the linked-resource, domain-model and
 * web-model groups from the inherited key order. It also lists a linked resource only when the
 * main model's WebModel holds an element with the same id.
 */
package com.cyderex.ide.core.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;
import com.cyderex.ide.core.modeldoc.sheets.WebProjectDocSheet;
import com.cyderex.ide.model.ILinkedResource;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.map.ListOrderedMap;

public class WebProjectDetailsSection extends WebMLDetailsSection {

	public WebProjectDetailsSection(IMFElement mainModel, ModelDocSheet ownerModelDocSheet, IModelDocContext modelDocContext, ListOrderedMap childrenMap) {
		super(mainModel, ownerModelDocSheet, modelDocContext, childrenMap);
	}

	protected List<SheetChildrenMapKey> sortKeys(List<SheetChildrenMapKey> input) {
		// Copies into a new list before removing keys; removing a key that is absent changes
		// nothing.
		List<SheetChildrenMapKey> list = new ArrayList<SheetChildrenMapKey>(super.sortKeys(input));
		list.remove(WebProjectDocSheet.LINKED_RESOURCE_KEY);
		list.remove(WebProjectDocSheet.DOMAINMODEL_KEY);
		list.remove(WebProjectDocSheet.WEBMODEL_KEY);
		return list;
	}

	protected boolean isRelevant(ModelDocSheet.ChildInfo childInfo, SheetChildrenMapKey key, IMFElement mainModel) {
		if(!super.isRelevant(childInfo, key, mainModel)) {
			return false;
		}
		if ((childInfo.element instanceof ILinkedResource) ) {
			String linkedResourceId = childInfo.element.valueOf("@id");
			if(mainModel.selectSingleElement("WebModel/*[string(@id) = '"+linkedResourceId+"']") == null) {
				return false;
			}
		}
		return true;
	}
	
}
