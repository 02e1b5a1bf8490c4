/*
 * Captures the layout state of a sub-page or layout component and of its children, indexed by the
 * computeId key, so that it can later be replayed onto elements with the same key. The constructor
 * snapshots the source first and then each non-grid child, passing the source's snapshots as
 * parents. transferTo looks up the target's key and applies whichever snapshots were stored for
 * it. removeNotShownLayoutElements is a separate filter that uses the same key.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutComponentPart;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class LayoutPropertiesSet {
	
	/**
	 * Both maps are keyed by computeId and are read-only once the constructor finishes.
	 */
	private final Map<String, LayoutAttributeValues> fLayoutAttributeValuesMap;
	private final Map<String, LayoutSubElements> fLayoutSubElementsMaps;
	
	/**
	 * Only sub-pages and layout components get a snapshot; for any other source this returns null,
	 * so callers must check the result.
	 */
	public static final LayoutPropertiesSet get(IWebMLElement source) {
		if(source instanceof ISubPage || source instanceof ILayoutComponent) {
			return new LayoutPropertiesSet(source);
		}
		return null;
	}
	
	private LayoutPropertiesSet(IWebMLElement source) {
		super();
		Preconditions.checkNotNull(source);
		Map<String, LayoutAttributeValues> layoutAttributeValuesMap = Maps.newHashMap();
		Map<String, LayoutSubElements> layoutSubElementsMaps = Maps.newHashMap();
		// The source is recorded before its children so its snapshots can serve as their parents;
		// if no snapshot is stored for the source (no data, no id or a duplicate key), the
		// children get a null parent.
		LayoutAttributeValues sourceLayoutAttributeValues = addLayoutAttributeValues(source, layoutAttributeValuesMap, null);
		LayoutSubElements sourceLayoutSubElements = addLayoutSubElements(source, layoutSubElementsMaps, null);
		for(IMFElement child : source.selectElements("*")) {
			// Grid children are not recorded at all.
			if(child instanceof IGrid) {
				//General properties do not considered...
				continue;
			}
			addLayoutAttributeValues(child, layoutAttributeValuesMap, sourceLayoutAttributeValues);
			addLayoutSubElements(child, layoutSubElementsMaps, sourceLayoutSubElements);
		}
		fLayoutAttributeValuesMap = Collections.unmodifiableMap(layoutAttributeValuesMap);
		fLayoutSubElementsMaps = Collections.unmodifiableMap(layoutSubElementsMaps);
	}
	
	public void transferTo(IMFElement targetElement) {
		if(targetElement == null) {
			return;
		}
		// A target without a key is skipped silently, as is a key with no stored snapshot.
		String targetElementId = LayoutProperties.computeId(targetElement);
		if(Strings.isNullOrEmpty(targetElementId)) {
			return;
		}
		LayoutAttributeValues layoutAttributeValues = fLayoutAttributeValuesMap.get(targetElementId);
		if(layoutAttributeValues != null) {
			// The cast assumes the target is an MFElement.
			layoutAttributeValues.transferTo((MFElement)targetElement);
		}
		LayoutSubElements layoutSubElements = fLayoutSubElementsMaps.get(targetElementId);
		if(layoutSubElements != null) {
			layoutSubElements.transferTo((MFElement)targetElement);
		}
	}
	
	/**
	 * Stores a snapshot under its id and returns it for use as a parent. It returns null when
	 * there is nothing to record, when the id is empty (this case is also logged), or when the id
	 * is already present, so the first element seen for a key wins.
	 */
	private static LayoutAttributeValues addLayoutAttributeValues(
			IMFElement model,
			Map<String, LayoutAttributeValues> map,
			LayoutAttributeValues parentLayoutAttributeValues) {
		LayoutAttributeValues layoutAttributeValues = LayoutAttributeValues.get(model, parentLayoutAttributeValues);
		if(layoutAttributeValues == null) {
			return null;
		}
		if(Strings.isNullOrEmpty(layoutAttributeValues.id)) {
			Logs.logError(
					"Missing " + LayoutAttributeValues.class.getSimpleName()
					+ " id for element:\n"
					+ model,
					WRUIPlugin.getDefault()
					.getBundle());
			return null;
		}
		if(map.containsKey(layoutAttributeValues.id)) {
			return null;
		}
		map.put(layoutAttributeValues.id, layoutAttributeValues);
		return layoutAttributeValues;
	}
	
	/**
	 * Same rules as addLayoutAttributeValues, applied to the sub-element snapshots.
	 */
	private static LayoutSubElements addLayoutSubElements(
			IMFElement model,
			Map<String, LayoutSubElements> map,
			LayoutSubElements parentLayoutSubElements) {
		LayoutSubElements layoutSubElements = LayoutSubElements.get(model, parentLayoutSubElements);
		if(layoutSubElements == null) {
			return null;
		}
		if(Strings.isNullOrEmpty(layoutSubElements.id)) {
			Logs.logError(
					"Missing " + LayoutSubElements.class.getSimpleName()
					+ " id for element:\n"
					+ model,
					WRUIPlugin.getDefault()
					.getBundle());
			return null;
		}
		if(map.containsKey(layoutSubElements.id)) {
			return null;
		}
		map.put(layoutSubElements.id, layoutSubElements);
		return layoutSubElements;
	}
	
	/**
	 * Drops layout component parts from elementsToPlace whose key matches none of elem's children.
	 * Entries that are not parts, or that have no key, are kept. Example: the list holds parts
	 * with keys A and B and elem has one child with key A; only B is removed. The list must
	 * support Iterator.remove.
	 */
	static void removeNotShownLayoutElements(List<IMFElement> elementsToPlace, IMFElement elem) {
		if(elementsToPlace == null || elementsToPlace.isEmpty() || elem == null) {
			return;
		}
		Set<String> shownLayoutElementsIds = Sets.newHashSet();
		for(IMFElement child : elem.selectElements("*")) {
			if(child instanceof ILayoutComponentPart) {
				String childId = LayoutProperties.computeId(child);
				if(!Strings.isNullOrEmpty(childId)) {
					shownLayoutElementsIds.add(childId);
				}
			}
		}
		for(Iterator<IMFElement> i = elementsToPlace.iterator(); i.hasNext(); ) {
			IMFElement element = i.next();
			if(element instanceof ILayoutComponentPart) {
				String elementId = LayoutProperties.computeId(element);
				if(!Strings.isNullOrEmpty(elementId)
						&& !shownLayoutElementsIds.contains(elementId)) {
					i.remove();
				}
			}
		}
	}
}
