/*
 * Collects the elements a documentation sheet shows and groups them into ordered lists under
 * SheetChildrenMapKey keys. initSheet starts a walk from the sheet's model through fillElementMap,
 * readOrderAttributeNames and the recursive parseChildren2. Each element is placed in a tag-key
 * list or in a sub-elements list owned by an enclosing component. A visited set shared across the
 * walk lets an element be listed only once. fillChildrenMap then turns each element list into
 * ChildInfo entries, sorting those not marked custom-sorted. initSheet registers the results in
 * sorted key order into childrenMap, which subclasses hand to their summary and details sections.
 */
package com.cyderex.ide.core.modeldoc.sheets;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.sections.DiagramSection;
import com.cyderex.commons.mf.modeldoc.sections.HeaderSection;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.ClipboardOrderAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.modeldoc.sections.WebMLDiagramSection;
import com.cyderex.ide.core.modeldoc.sections.WebMLHeaderSection;
import com.cyderex.ide.model.IBPMResources;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutComponentPart;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IRunningProfiles;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IVRules;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

public abstract class AbstractWebMLDocSheet extends ModelDocSheet {
	
	/**
	 * Holds the registered children in key order. It is null until initSheet runs and is replaced
	 * on each call.
	 */
	private ListOrderedMap childrenMap;
	
	public AbstractWebMLDocSheet(IMFElement model, String id, IModelDocContext modelDocContext, DocSheetKind sheetKind) {
		super(model, id, modelDocContext, sheetKind);
	}
	
	@Override
	protected HeaderSection createHeaderSection(IMFElement model) {
		return new WebMLHeaderSection(model, this, modelDocContext, true, true);
	}
	
	@Override
	protected final DiagramSection createDiagramSection(IMFElement model) {
		return new WebMLDiagramSection(this, modelDocContext);
	}
	
	@Override
	protected final void initSheet(IMFElement model) {
		// The working HashMap has no stable order, so its keys are sorted before registration and
		// the ListOrderedMap keeps that insertion order for later iteration.
		this.childrenMap = new ListOrderedMap();
		Map<SheetChildrenMapKey, List<ChildInfo>> map = new HashMap<>();
		Set<IMFElement> visitedElements = new HashSet<>();
		fillChildrenMap(model, map, visitedElements);
		List<SheetChildrenMapKey> keys = new ArrayList<>(map.keySet());
		Collections.sort(keys);
		for (SheetChildrenMapKey key : keys) {
			ChildInfo.registerChildren(key, map.get(key), this.childrenMap, this.modelDocContext);
		}
	}
	
	protected final ListOrderedMap getChildrenMap() {
		return this.childrenMap;
	}
	
	/**
	 * Builds the element lists through fillElementMap, then converts each list to ChildInfo
	 * entries in the caller's map. Custom-sorted lists keep the order in which the walk added
	 * elements. All other lists are sorted by ChildInfo's own ordering.
	 */
	private final void fillChildrenMap(final IMFElement model, Map<SheetChildrenMapKey, List<ChildInfo>> map, Set<IMFElement> visitedElements) {
		Set<SheetChildrenMapKey> customSortedKeys = new HashSet<>();
		Map<SheetChildrenMapKey, List<IMFElement>> elementMap = new HashMap<>();
		fillElementMap(model, elementMap, customSortedKeys, visitedElements);
		
		Map<IMFElement, List<SheetChildrenMapKey>> checkMap = new HashMap<>();
		// Diagnostic switch: when true, it records every key whose list contains each element and
		// prints them, marking elements that appear under more than one key.
		final boolean printOutCheckMap = false;
		for (Map.Entry<SheetChildrenMapKey, List<IMFElement>> m : elementMap.entrySet()) {
			SheetChildrenMapKey key = m.getKey();
			List<ChildInfo> list = ChildInfo.computeChildInfoList(m.getValue(), this.modelDocContext);
			//Sort standard list, not custom sorted list
			if (!customSortedKeys.contains(key)) {
				Collections.sort(list);
			}
			map.put(m.getKey(), list);
			if (printOutCheckMap) {
				//checkMap setting
				for (ChildInfo ci : list) {
					IMFElement element = ci.element;
					if (element != null) {
						List<SheetChildrenMapKey> mkList = checkMap.get(element);
						if (mkList == null) {
							mkList = new ArrayList<>();
							checkMap.put(element, mkList);
						}
						mkList.add(key);
					}
				}
			}
		}
		
		if (printOutCheckMap) {
			System.out.println("fillChildrenMap" + "   PageId='" + getId() + "'  SheetKind='" + getSheetKind() + "'");
			
			for (Map.Entry<IMFElement, List<SheetChildrenMapKey>> m : checkMap.entrySet()) {				
				IMFElement element = m.getKey();
				List<SheetChildrenMapKey> mkList = m.getValue();
				if (mkList == null || mkList.isEmpty()) {
					continue;
				}
				int listSize = mkList.size();
				System.out.println("The element "+ this.modelDocContext.getIdentifier(element) +" is shown by the following "+ SheetChildrenMapKey.class.getSimpleName() +  "  [size=" + listSize + "]  "  +   (listSize > 1 ? "MORE_ONE" : ""));
				for (SheetChildrenMapKey m2 : mkList) {					
					System.out.println(m2);
				}
			}
		} //end printOutCheckMap		
	}
	
	/**
	 * Fills the element map with the children of the model, grouped by key.
	 */
	protected void fillElementMap(IMFElement model, Map<SheetChildrenMapKey, List<IMFElement>> elementMap, Set<SheetChildrenMapKey> customSortedKeys, Set<IMFElement> visitedElements) {
		// Order-descriptor children are handled before the general walk. They land in their list
		// in descriptor order and are marked visited, so the walk that follows does not list them
		// a second time.
		boolean deep = true;
		List<IMFElement> standardInputList = null;
		readOrderAttributeNames(model, elementMap, customSortedKeys, visitedElements, deep, standardInputList);		
		parseChildren(model, elementMap, customSortedKeys, visitedElements, deep, standardInputList, true);
	}
	
	/**
	 * Entry point for subclasses that collect one element and its descendants into a list the
	 * caller supplies, for example a list later registered under a custom key. The element itself
	 * is not treated as the root, so it is added to the list.
	 */
	protected final void parseChildren(IMFElement element, Map<SheetChildrenMapKey, List<IMFElement>> elementMap, Set<SheetChildrenMapKey> customSortedKeys, Set<IMFElement> visitedElements, List<IMFElement> standardInputList) {
		boolean deep = true;
		readOrderAttributeNames(element, elementMap, customSortedKeys, visitedElements, deep, standardInputList);		
		parseChildren(element, elementMap, customSortedKeys, visitedElements, deep, standardInputList, false);
	}
	
	/**
	 * For each ordering descriptor of the element, sends the children it returns through
	 * parseChildren2 in that order. When no list is passed in, the list stored under the tag key
	 * of the first child is used. Failing that, a new list is created and marked custom-sorted so
	 * that order survives. Once a list is chosen, later descriptors of the same element add to
	 * that same list.
	 */
	protected final void readOrderAttributeNames(IMFElement element, Map<SheetChildrenMapKey, List<IMFElement>> elementMap, Set<SheetChildrenMapKey> customSortedKeys, Set<IMFElement> visitedElements, boolean deep, List<IMFElement> standardInputList) {
		for (ClipboardOrderAttributeDescriptor orderAttr : getOrderAttributeNames(element)) {
			List<IMFElement> temp = orderAttr.getSortChildren(element);
			List<IMFElement> list = new ArrayList<>(temp);
			// A descriptor with no children yields no key, since the key is taken from the first
			// child.
			if (list.isEmpty()) {
				continue;
			}
			SheetChildrenMapKey key = SheetChildrenMapKey.createTagKey(list.get(0).getQName().getQualifiedName());
			if (standardInputList == null) {
				standardInputList = elementMap.get(key);				
			}
			if (standardInputList == null) {
				standardInputList = new ArrayList<>();
				insertList(standardInputList, key, elementMap, customSortedKeys, true);
			}
			for (IMFElement x : list) {
				parseChildren2(x, elementMap, customSortedKeys, visitedElements, deep, standardInputList, false);
			}
		}
	}
	
	/**
	 * Thin wrapper over parseChildren2.
	 */
	protected final void parseChildren(IMFElement element, Map<SheetChildrenMapKey, List<IMFElement>> elementMap, Set<SheetChildrenMapKey> customSortedKeys, Set<IMFElement> visitedElements, boolean deep, List<IMFElement> standardInputList, boolean isFirstCall) {
		parseChildren2(element, elementMap, customSortedKeys, visitedElements, deep, standardInputList, isFirstCall);
	}

	@SuppressWarnings("unchecked")
	private final void parseChildren2(IMFElement element, Map<SheetChildrenMapKey, List<IMFElement>> elementMap, Set<SheetChildrenMapKey> customSortedKeys, Set<IMFElement> visitedElements, boolean deep, List<IMFElement> standardInputList, boolean isFirstCall) {
		boolean visited = visitedElements.contains(element);
		// Recursion stops below any element found in the context's model collection, except the
		// sheet's own root on the first call. Such an element can still be listed, but its
		// children are not walked.
		deep = deep && (isFirstCall || !this.modelDocContext.getModels().contains(element));
		// Plugin components and sub-units go into the current list on their first visit, even on
		// the first call.
		if ((element instanceof IPluginComponent) || (element instanceof ISubUnit)) {
			if (!visited) {
				standardInputList.add(element);
				visitedElements.add(element);
			}
			// Descendants of a plugin component get their own custom-sorted list under its
			// sub-elements key. A list already stored under that key is reused.
			if (element instanceof IPluginComponent) {
				// Descendants of a plugin component get their own custom-sorted list under its
				// sub-elements key. A list already stored under that key is reused.
				SheetChildrenMapKey key = SheetChildrenMapKey.createSubElementsKey(element, this.modelDocContext);
				standardInputList = elementMap.get(key);
				if (standardInputList == null) {
					standardInputList = new ArrayList<>();
					addCustomSortedList(standardInputList, key, elementMap, customSortedKeys);
				}
			}
			IPluginPropertyHolder<?, ?, ?> unitDef = UnitHelper.getPluginPropertyHolder(element, ComponentsProjectType.WEB_OLD);
			if (unitDef != null) {
				// Each ORDERING property names an element selection (elementsExpr) and an
				// attribute that holds a space-separated list of ids giving their order.
				for (IPluginProperty prop : unitDef.getProperties(IComponentProperty.Type.ORDERING)) {
					String elementsExpr = prop.get("elementsExpr");
					if (!StringUtils.isBlank(elementsExpr)) {
						String attrName = prop.get("attributeName");
						final String[] elemIds = StringUtils.split(element.valueOf("@" + attrName), ' ');
						List<IMFElement> nodes = element.selectElements(elementsExpr);
						// Ids listed in the attribute come first, in attribute order. Unlisted ids
						// rank as Integer.MAX_VALUE and tie with one another. For example, with
						// the attribute "b a" and selected nodes a, b, c, the result is b, a, c.
						// Indexes are never negative, so the subtraction cannot overflow.
						Collections.sort(nodes, new Comparator<IMFElement>() {
							public int compare(IMFElement o1, IMFElement o2) {
								String n1 = o1.valueOf("@id");
								String n2 = o2.valueOf("@id");
								int i1 = ArrayUtils.indexOf((Object[])elemIds, n1);
								if (i1 < 0) {
									i1 = Integer.MAX_VALUE;
								}
								int i2 = ArrayUtils.indexOf((Object[])elemIds, n2);
								if (i2 < 0) {
									i2 = Integer.MAX_VALUE;
								}
								return i1 - i2;
							}
						});
						if (deep) {
							for (IMFElement n : nodes) {
								parseChildren2(n, elementMap, customSortedKeys, visitedElements, deep, standardInputList, isFirstCall);
							}
						}
					}
				}
			}
			if (deep) {
				parseOtherChildren(element, elementMap, customSortedKeys, visitedElements, deep, standardInputList, standardInputList);
			}
		}
		else {
			// Other elements take part only if they are referenceable for this sheet kind.
			// Anything else is skipped together with its whole subtree.
			if (canHaveReference(element, getSheetKind())) {
				// The root of the walk (isFirstCall) is never added to a list itself. Only its
				// descendants are.
				if (!visited && !isFirstCall) {					
					SheetChildrenMapKey key = SheetChildrenMapKey.createTagKey(element.getQName().getQualifiedName());
					if (standardInputList == null) {
						standardInputList = elementMap.get(key);						
					}
					if (standardInputList == null) {
						standardInputList = new ArrayList<>();
						// A list created here is registered as not custom-sorted, so
						// fillChildrenMap later sorts it by ChildInfo order.
						insertList(standardInputList, key, elementMap, customSortedKeys, false);
					}
					standardInputList.add(element);
					visitedElements.add(element);
				}
				if (deep) {
					//children shown only in the details section
					List<IMFElement> orderedChildrenList = null;
					// When the sheet wants this element's children only in the details section,
					// they are gathered under the element's sub-elements key instead of the
					// tag-key lists. Otherwise orderedChildrenList stays null and each child finds
					// its list by its own tag.
					if (showChildrenOnlyInDetailsSection(element)) {
						SheetChildrenMapKey key = SheetChildrenMapKey.createSubElementsKey(element, this.modelDocContext);
						orderedChildrenList = elementMap.get(key);						
						if (orderedChildrenList == null) {
							orderedChildrenList = new ArrayList<>();
							addCustomSortedList(orderedChildrenList, key, elementMap, customSortedKeys);
						}
					}
					parseOtherChildren(element, elementMap, customSortedKeys, visitedElements, deep, orderedChildrenList, orderedChildrenList);
				}
			}
		}
	}	
	
	/**
	 * Walks an element's children in two passes. Children returned by the ordering descriptors go
	 * into orderedChildrenList. All direct children that pass canHaveReference go into
	 * standardInputList. Children already visited in the first pass are not added again.
	 */
	private final void parseOtherChildren(IMFElement element, Map<SheetChildrenMapKey, List<IMFElement>> elementMap, Set<SheetChildrenMapKey> customSortedKeys, Set<IMFElement> visitedElements, boolean deep, List<IMFElement> standardInputList, List<IMFElement> orderedChildrenList) {
		for (ClipboardOrderAttributeDescriptor orderAttr : getOrderAttributeNames(element)) {
			List<IMFElement> orderedChildren = orderAttr.getSortChildren(element);
			for (IMFElement x : orderedChildren) {
				parseChildren2(x, elementMap, customSortedKeys, visitedElements, deep, orderedChildrenList, false);
			}
		}
		List<IMFElement> children = new ArrayList<>(element.selectElements("*"));
		// A VRules container is replaced by the rules it holds, so the rules are walked as if they
		// were direct children.
		IVRules vrules = (IVRules)element.selectSingleElement("VRules");
		if (vrules != null) {
			children.remove(vrules);
			children.addAll(vrules.getVRuleList());
		}
		for (final IMFElement child : children) {
			if (canHaveReference(child, getSheetKind())) {
				parseChildren2(child, elementMap, customSortedKeys, visitedElements, deep, standardInputList, false);
			}
		}
	}
	
	/**
	 * Registers a list whose order must be kept as built. The list is not re-sorted in
	 * fillChildrenMap.
	 */
	protected void addCustomSortedList(List<IMFElement> list, SheetChildrenMapKey key, Map<SheetChildrenMapKey, List<IMFElement>> elementMap, Set<SheetChildrenMapKey> customSortedKeys) {
		Assert.isNotNull(customSortedKeys);
		insertList(list, key, elementMap, customSortedKeys, true);
	}

	/**
	 * Stamps the key with this sheet's id before storing the list. The assertion fails if a
	 * non-empty list is already stored under an equal key, since replacing it would drop those
	 * elements. An existing empty list may be replaced.
	 */
	private void insertList(List<IMFElement> list, SheetChildrenMapKey key, Map<SheetChildrenMapKey, List<IMFElement>> elementMap, Set<SheetChildrenMapKey> customSortedKeys, boolean isCustomSortedKey) {
		key.setModelDocSheetId(getId());
		if (DEBUG_PRINT_OUT_SECTION_STEPS) {
			System.out.println("I => " + key);
		}
		Assert.isNotNull(list);
		Assert.isNotNull(key);
		Assert.isNotNull(elementMap);
		List<IMFElement> test = elementMap.get(key);
		int count = (test != null ? test.size() : 0);
		Assert.isTrue(count == 0, count + " element(s) will be lost!");
		elementMap.put(key, list);
		if (isCustomSortedKey) {
			customSortedKeys.add(key);			
		}
	}
	
	/**
	 * Returns the handler's model-doc descriptors that are ordering descriptors. The list is empty
	 * for IParameterFlow elements or when the handler is not an AbstractMFClipboardHandler.
	 */
	private static final List<ClipboardOrderAttributeDescriptor> getOrderAttributeNames(IMFElement element) {
		List<ClipboardOrderAttributeDescriptor> orderAttrList = new ArrayList<>();
		if (element instanceof IMFElement && !(element instanceof IParameterFlow)) {
			IMFClipboardHandler handler = element.getClipboardHandler();
			if (handler instanceof AbstractMFClipboardHandler) {
				for (IClipboardAttributeDescriptor desc : ((AbstractMFClipboardHandler)handler).getModelDocAttributeDescriptors()) {
					if (desc instanceof ClipboardOrderAttributeDescriptor) {
						orderAttrList.add((ClipboardOrderAttributeDescriptor)desc);
					}
				}
			}
		}
		return orderAttrList;
	}
	
	/**
	 * A null element is false. An element with a non-blank id is always true. Among elements with
	 * a blank id, the listed model root types are true. The custom location, grid, cell, layout
	 * component, layout part and sub-page types are true only on sheets whose kind is not
	 * STANDARD_SHEET_KIND. Every other blank-id element is false.
	 */
	public static boolean canHaveReference(IMFElement e, DocSheetKind sheetKind) {
		if (e == null) {
			return false;
		}
		if (StringUtils.isBlank(e.valueOf("@id")) && !(e instanceof IDomainModel) && !(e instanceof IWebModel) && !(e instanceof IServiceDataProviders) && !(e instanceof IWebProject) && !(e instanceof IBPMResources) && !(e instanceof IRunningProfiles)) {
			if (sheetKind != ModelDocSheet.STANDARD_SHEET_KIND && (e instanceof ICustomLocation || e instanceof IGrid || e instanceof ICell || e instanceof ILayoutComponent || e instanceof ILayoutComponentPart || e instanceof ISubPage)) {
				return true;
			}
			return false;
		}
		return true;
	}
	
}
