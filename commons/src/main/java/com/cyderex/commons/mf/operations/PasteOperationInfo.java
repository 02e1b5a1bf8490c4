/*
 * Holds the outcome of a paste: the redo and undo operation lists as given, the created and
 * to-select elements, the old-to-new id map and the unknown tags. Element collections are copied
 * into insertion-ordered sets, dropping duplicates, and made unmodifiable; a null selection, id
 * map or tag collection becomes empty.
 */
package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * The result of a paste: the operations that add the pasted elements (not executed yet) and those
 * that remove them, the elements created, and how old ids map to new ones.
 */
public class PasteOperationInfo {

	public final Collection<IMFElement> createdElements;
	public final Collection<IMFElement> elementsToSelect;
	public final List<IMFOperation> redoOperations;
	public final List<IMFOperation> undoOperations;
	public final IMFRootElement rootElem;
	public final Map<String, String> oldId2newIdMap;
	public final Collection<String> unknownTags;
	public final String builderName;
	/** The created elements that copy an element with an id, by that id. */
	public final Map<String, IMFElement> createdElementsByOldId;

	public PasteOperationInfo(Collection<IMFElement> createdElements, Collection<IMFElement> elementsToSelect,
			List<IMFOperation> redoOperations, List<IMFOperation> undoOperations, IMFRootElement rootElem,
			Map<String, String> oldId2newIdMap, Collection<String> unknownTags, String builderName) {
		this.createdElements = Collections.unmodifiableCollection(new LinkedHashSet<IMFElement>(createdElements));
		this.elementsToSelect = elementsToSelect != null
				? Collections.unmodifiableCollection(new LinkedHashSet<IMFElement>(elementsToSelect))
				: Collections.<IMFElement>emptySet();
		this.redoOperations = redoOperations;
		this.undoOperations = undoOperations;
		this.rootElem = rootElem;
		// Wraps the caller's map without copying it, so later changes to that map show through,
		// while createdElementsByOldId stays as computed here.
		this.oldId2newIdMap = oldId2newIdMap != null ? Collections.unmodifiableMap(oldId2newIdMap)
				: Collections.<String, String>emptyMap();
		this.unknownTags = unknownTags != null ? Collections.unmodifiableCollection(unknownTags)
				: Collections.<String>emptySet();
		this.builderName = builderName;
		// Inverts the id map to find each created element's old id: with {a=a7, b=b9}, a created
		// element whose id is a7 is stored under a, and one whose id is not a new id in the map is
		// left out. If two old ids share a new id, the one iterated last wins.
		Map<String, String> oldIdByNewId = new java.util.HashMap<String, String>();
		for (Map.Entry<String, String> entry : this.oldId2newIdMap.entrySet()) {
			oldIdByNewId.put(entry.getValue(), entry.getKey());
		}
		Map<String, IMFElement> byOldId = new java.util.LinkedHashMap<String, IMFElement>();
		for (IMFElement created : this.createdElements) {
			String oldId = oldIdByNewId.get(created.valueOf("@id"));
			if (oldId != null) {
				byOldId.put(oldId, created);
			}
		}
		this.createdElementsByOldId = Collections.unmodifiableMap(byOldId);
	}
}
