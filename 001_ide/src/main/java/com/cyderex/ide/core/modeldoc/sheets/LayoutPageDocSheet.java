/*
 * Builds the documentation sheet for a layout page by collecting the page's nested layout
 * containers and their items into one ordered child list. fillElementMap gathers the containers
 * and their direct items and sorts them hierarchically. It then runs parseChildren over them in
 * two full passes, collecting detail elements, and files the result under a single hidden-title
 * key. The summary and details sections read that grouping through getChildrenMap. sortKeys lets a
 * caller put that key first in any key list.
 */
package com.cyderex.ide.core.modeldoc.sheets;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.sections.DetailsSection;
import com.cyderex.commons.mf.modeldoc.sections.PropertySection;
import com.cyderex.commons.mf.modeldoc.sections.SummarySection;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;
import com.cyderex.ide.core.modeldoc.sections.LayoutPageDetailsSection;
import com.cyderex.ide.core.modeldoc.sections.LayoutPagePropertySection;
import com.cyderex.ide.core.modeldoc.sections.LayoutPageSummarySection;
import com.cyderex.ide.model.ICustomLocationContainer;
import com.cyderex.ide.model.IGenericPanelLike;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LayoutPageDocSheet extends LayoutDocSheet {

	/**
	 * The one bucket that fillElementMap fills, and the key that sortKeys moves to the front.
	 */
	public static final SheetChildrenMapKey.HiddenTitleKey LAYOUT_PAGE_CHILDREN_KEY = new SheetChildrenMapKey.HiddenTitleKey("@GenericChildren@"); //$NON-NLS-1$

	/**
	 * Copies the input so the caller's list is unchanged, then removes the page key and reinserts
	 * it at index 0. The key ends up first even if it was missing. For example, [A, K, B] becomes
	 * [K, A, B] and [A, B] becomes [K, A, B]. The parameter is a raw List, so nothing checks its
	 * element type.
	 */
	public static final List<SheetChildrenMapKey> sortKeys(List elements) {
		List<SheetChildrenMapKey> sortedKeys = new ArrayList<SheetChildrenMapKey>(elements);
		sortedKeys.remove(LAYOUT_PAGE_CHILDREN_KEY);
		sortedKeys.add(0, LAYOUT_PAGE_CHILDREN_KEY);
		return sortedKeys;
	}

	public LayoutPageDocSheet(IMFElement model, String id, IModelDocContext modelDocContext) {
		super(model, id, modelDocContext);
		
	}
	
	@Override
	protected void fillElementMap(IMFElement model, Map<SheetChildrenMapKey, List<IMFElement>> elementMap,
			Set<SheetChildrenMapKey> customSortedKeys, Set<IMFElement> visitedElements) {
		IGenericPanelLike page = (IGenericPanelLike)model;
		// Selects descendant Cell, SubPage, Grid and CustomLocation elements at any depth below
		// the page.
		List<IMFElement> children = new ArrayList<IMFElement>(page.selectElements(".//*[self::layout:Cell or self::layout:SubPage or self::layout:Grid or self::layout:CustomLocation]"));
		// Iterates over a HashSet snapshot because the loop body appends to children. Looping over
		// children itself would throw ConcurrentModificationException. Only the containers
		// selected above are visited, not the items being added.
		for (IMFElement child : new HashSet<IMFElement>(children)) {
			children.addAll(child.selectElements("layout:Component|layout:Attribute|layout:Field|layout:Link")); //$NON-NLS-1$
		}
		// Sorting after the items are appended mixes containers and their items into the context's
		// hierarchical order before parsing.
		Collections.sort(children, modelDocContext.getHierarchicalElementComparator());
		List<IMFElement> details = new ArrayList<>();
		// Every child goes through this first parseChildren overload before any child reaches the
		// second. Both passes share visitedElements and append to the same details list.
		for (IMFElement child : children) {
			parseChildren(child, elementMap, customSortedKeys, visitedElements, false, details, false);
		}
		for (IMFElement child : children) {
			parseChildren(child, elementMap, customSortedKeys, visitedElements, details);
		}
		Collections.sort(details, modelDocContext.getHierarchicalElementComparator());
		// Custom locations are taken out and re-added at the end of details in the container's own
		// order. removeAll first prevents duplicates, so they follow all hierarchically sorted
		// elements.
		if (page instanceof ICustomLocationContainer) {
			List<IMFElement> customLocations = new ArrayList<>(((ICustomLocationContainer)page).getCustomLocationList());
			details.removeAll(customLocations);
			details.addAll(customLocations);
		}
		addCustomSortedList(details, LAYOUT_PAGE_CHILDREN_KEY, elementMap, customSortedKeys);
	}
	
	@Override
	protected PropertySection createPropertySection(IMFElement model) {
		return new LayoutPagePropertySection(model, this, modelDocContext);
	}
	
	@Override
	protected SummarySection createSummarySection(IMFElement model) {
		return new LayoutPageSummarySection(model, this, modelDocContext, getChildrenMap());
	}

	@Override
	protected DetailsSection createDetailsSection(IMFElement model) {
		return new LayoutPageDetailsSection(model, this, modelDocContext, getChildrenMap());
	}
	
	@Override
	public boolean showChildrenOnlyInDetailsSection(IMFElement element) {
		// Returns true when the element itself or any ancestor is a Grid or CustomLocation, and
		// false otherwise.
		if (element.selectSingleElement("ancestor-or-self::*[self::layout:Grid or self::layout:CustomLocation]") != null) { //$NON-NLS-1$
			return true;
		}
		return false;
	}
}
