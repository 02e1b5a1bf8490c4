/*
 * Details section for navigation documentation. Keys are ordered by the base sort and then by the
 * navigation sheet order, with the landmarks key removed. Children are filtered by key and type.
 * For parameter flows under general attributes, a "Source" property is inserted just before "to".
 * getGroups splits children into sub-components, validation rules, sub-validation rules and the
 * rest.
 */
package com.cyderex.ide.core.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.IModelDocProperty;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.modeldoc.sheets.AbstractNavigationDocSheet;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.ILinkedResource;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.IVRule;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.map.ListOrderedMap;

public final class NavigationDetailsSection extends WebMLDetailsSection {
	
	public NavigationDetailsSection(IMFElement mainModel, ModelDocSheet ownerModelDocSheet, IModelDocContext modelDocContext,
			ListOrderedMap childrenMap) {
		super(mainModel, ownerModelDocSheet, modelDocContext, childrenMap);
	}
	
	@Override
	protected List<IModelDocProperty> createModelDocPropertyList(IMFElement element, IMFElement mainModel, ModelDocAttributeType docAttributeType) {
		// The base result is copied so the insertion below does not change the list the base
		// method returned.
		List<IModelDocProperty> list = new ArrayList<IModelDocProperty>(super.createModelDocPropertyList(element, mainModel, docAttributeType));
		if (docAttributeType == ModelDocAttributeType.GENERAL && element instanceof IParameterFlow) {
			int index = -1;
			// The loop stops at the first "to" property; if there is none, index stays -1 and no
			// Source is added. Example: [name, to, type] gives index 1 and then [name, Source, to,
			// type].
			for (int i = 0; index == -1 && i < list.size(); i++) {
				IModelDocProperty prop = list.get(i);
				if ("to".equals(prop.getPropertyId())) {
					index = i;
				}
			}
			if (index >= 0) {
				IParameterFlow flow = (IParameterFlow) element;
				// The source is the @id of the flow's parent element, shown as a full-path id
				// reference labeled "Source".
				String srcId = flow.getParentElement().valueOf("@id");
				list.add(index, modelDocContext.getModelDocPropertyFactory().createConstantIdRefsModelDocProperty(srcId, "Source", IModelDocProperty.IdRefType.FULL_PATH));
			}
		}
		return list;
	}
	
	@Override
	protected List<SheetChildrenMapKey> sortKeys(List<SheetChildrenMapKey> input) {
		// The landmarks key is removed after sorting, so the details section never lists it; if
		// the key is absent, remove does nothing.
		List<SheetChildrenMapKey> list = AbstractNavigationDocSheet.sortKeys(super.sortKeys(input));
		list.remove(AbstractNavigationDocSheet.LANDMARKS_KEY);
		return list;
	}
	
	@Override
	protected boolean isRelevant(ModelDocSheet.ChildInfo childInfo,
			SheetChildrenMapKey key, IMFElement mainModel) {
		if (!super.isRelevant(childInfo, key, mainModel)) {
			return false;
		}
		// Children under the incoming-links key never get detail entries here.
		if (AbstractNavigationDocSheet.INCOMING_LINKS_KEY.equals(key)) {
			return false;
		}
		// When this flag is set, every IDataFlow child is left out, whatever its comments.
		if (ModelDocSheet.DetailsSectionConfiguration.DETAILS_SECTION_HIDE_UNCOMMENTED_TRANSPORT_LINKS) {
			IMFElement element = childInfo.element;
			if (element instanceof IDataFlow) {
				return false;
			}
		}
		// Parameter bindings never appear in the details.
		if (childInfo.element instanceof IParameterBinding) {
			return false;
		}
		if (childInfo.element instanceof ILinkedResource) {
			// A linked resource is kept only when a direct child of the main model ("*" selects
			// children only) has the same @id. Example: a resource with id "r1" stays only if
			// mainModel has a child whose @id is "r1".
			String linkedResourceId = childInfo.element.valueOf("@id");
			if (mainModel.selectSingleElement("*[string(@id) = '" + linkedResourceId + "']") == null) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns null for null or empty input. Otherwise it always returns four groups in fixed
	 * order, some possibly empty, and the last group has a null name. Null children are skipped.
	 * The first matching type wins, so an element that is both ISubUnit and IVRule goes to
	 * SubComponent.
	 */
	protected List<Pair<String, List<ModelDocSheet.ChildInfo>>> getGroups(List<ModelDocSheet.ChildInfo> children) {
		if (children == null || children.isEmpty()) {
			return null;
		}
		List<Pair<String, List<ModelDocSheet.ChildInfo>>> list = new ArrayList<Pair<String,List<ModelDocSheet.ChildInfo>>>();
		Pair<String, List<ModelDocSheet.ChildInfo>> subUnits = new Pair<String, List<ModelDocSheet.ChildInfo>>("SubComponent", new ArrayList<ModelDocSheet.ChildInfo>());
		Pair<String, List<ModelDocSheet.ChildInfo>> vRules = new Pair<String, List<ModelDocSheet.ChildInfo>>("ValidationRule", new ArrayList<ModelDocSheet.ChildInfo>());
		Pair<String, List<ModelDocSheet.ChildInfo>> subVRules = new Pair<String, List<ModelDocSheet.ChildInfo>>("SubValidationRule", new ArrayList<ModelDocSheet.ChildInfo>());
		Pair<String, List<ModelDocSheet.ChildInfo>> others = new Pair<String, List<ModelDocSheet.ChildInfo>>(null, new ArrayList<ModelDocSheet.ChildInfo>());
		list.add(subUnits);
		list.add(vRules);
		list.add(subVRules);
		list.add(others);
		for (ModelDocSheet.ChildInfo child : children) {
			if (child == null) {
				continue;
			}
			if (child.element instanceof ISubUnit) {
				subUnits.second.add(child);
			} else if (child.element instanceof IVRule) {
				vRules.second.add(child);
			} else if (child.element instanceof ISubVRule) {
				subVRules.second.add(child);
			} else {
				others.second.add(child);
			}
		}
		return list;
	}
}
