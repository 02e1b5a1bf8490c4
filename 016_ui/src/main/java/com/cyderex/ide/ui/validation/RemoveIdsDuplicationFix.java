/*
 * Gives duplicated element ids new values through one undoable command. doApply only adds a _Cmd
 * built on the element's root to the compound command. The command's execute step finds full ids
 * whose final id is shared, keeps one per group, and gets new ids from
 * MultiFileProjectConverterHelper. It widens these into an old-to-new map that also covers changed
 * parent prefixes, then walks the top-level elements to collect every attribute value to rewrite.
 * Each rewrite is stored as a pair of SetAttributeMFOperation objects, which redo and undo later
 * run through executeOperations.
 */
package com.cyderex.ide.ui.validation;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.base.collect.Collections3;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.MultiFileProjectConverterHelper;
import com.cyderex.ide.model.WRImportMultiFileProjectContext;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.swt.custom.BusyIndicator;

/**
 * Gives new unique ids to elements sharing the same final id with other elements.
 * This algorithm works like this:
 * <ol>
 * <li>identify all full ids to replace (for example "Page1#CustomUnit2"), keeping the first one of each group
 * <li>replace "CustomUnit2" with a new unique id (ex. "sfwer")
 * <li>traversing all elements, look for every reference to "Page1#CustomUnit2" and replace with "Page1#sfwer"
 * </ol>
 */
final class RemoveIdsDuplicationFix extends AbstractWRFix {

	private static final long serialVersionUID = 7728592425979046006L;
	
	private static final boolean DEBUG = MFDebugHelper.ENABLED;

	/**
	 * When true, execute, undo and redo run their work inside BusyIndicator.showWhile, so a busy
	 * cursor shows while it runs.
	 */
	private static final boolean showBusyIndicator = true;

	public RemoveIdsDuplicationFix() {
		super("Change ids");
	}

	@Override
	protected void doApply(IWebMLElement element, CompoundCommand compoundCommand) {
		IMFRootElement rootElement = element.getRootElement();
		_Cmd cmd = new _Cmd(rootElement);
		compoundCommand.add(cmd);
	}
	
	/**
	 * Debug output that lists, for each final id among the ids to replace, all full ids sharing
	 * it; the lines go into a HashSet, which has no order, so they are sorted again when joined.
	 */
	private static final void printOutFullIdsToReplace(IMFRootElement rootElement, Set<String> fullIdsToReplace) {
		Set<String> finalIds = Sets.newHashSet();
		for (String fullId : fullIdsToReplace) {
			finalIds.add(MFElementHelper.getFinalId(fullId));
		}
		Set<String> lines = Sets.newHashSet();
		for (String finalId : Collections3.getSorted(finalIds)) {
			lines.add(finalId + " => " +
					Joiner.on(", ").join(Collections3.getSorted(rootElement.getIdsByFinalId(finalId))));
		}
		System.out.println("Final ids:\n" + Joiner.on("\n").join(Collections3.getSorted(lines)) + "\n\n\n");
	}
	
	
	static final class _Cmd extends AbstractMFCommand {

		/**
		 * Filled by internalExecute in the reverse order of redoOperations, with each entry
		 * restoring an attribute's previous value.
		 */
		private final List<IMFOperation> undoOperations = new ArrayList<IMFOperation>();

		private final List<IMFOperation> redoOperations = new ArrayList<IMFOperation>();

		private _Cmd(IMFRootElement rootElement) {
			super(rootElement);
			setLabel("Fix Problem(s)");
			
			if (DEBUG) {
				System.out.println(getLabel());
			}
		}

		@Override
		public void execute() {
			if (showBusyIndicator) {
				BusyIndicator.showWhile(null, new Runnable() {
					public void run() {
						internalExecute();
					}
				});
			} else {
				internalExecute();
			}
		}
		
		final void internalExecute() {
			Set<String> fullIdsToReplace = new HashSet<String>();
			Set<String> fullIdsToPreserve = new HashSet<String>();
			
			Map<String, Set<String>> idsByFinalIdMap = getRootElement().getIdsByFinalIdMap();
			for (Map.Entry<String, Set<String>> entry : idsByFinalIdMap.entrySet()) {
				Set<String> fullIds = entry.getValue();
				if (fullIds != null && fullIds.size() > 1) {
					// There are two or more elements which share the same final ID: I preserve the first and replace the other elements ids
					fullIdsToPreserve.add(fullIds.iterator().next());
					fullIdsToReplace.addAll(fullIds);
				}
			}
			// Each preserved id was also added to the replace set in the loop above, so it is
			// taken out here. For example, the group {"Page1#CustomUnit2", "Page2#CustomUnit2"}
			// leaves only the id that the set's iterator did not return first.
			fullIdsToReplace.removeAll(fullIdsToPreserve);
			
			// Without duplicates no operations are recorded, so undo and redo later run empty
			// lists.
			if (fullIdsToReplace.isEmpty()) {
				return;
			}
		
			if (DEBUG) {
				printOutFullIdsToReplace(getRootElement(), fullIdsToReplace);
			}
			
			Map<String, String> oldId2newIdMap    = new HashMap<String, String>();
			Map<String, String> oldId2newIdMapTemp = new HashMap<String, String>();
			// The helper fills the temp map with new ids for the ids to replace; the set is passed
			// read-only, and the map is then wrapped read-only so later lookups cannot change it.
			MultiFileProjectConverterHelper.createConverterFileMap(getRootElement(), oldId2newIdMapTemp, Collections.unmodifiableSet(fullIdsToReplace));
			oldId2newIdMapTemp = Collections.unmodifiableMap(oldId2newIdMapTemp);
			
			// Each replaced id is added together with any parent prefix that changes with it; see
			// fillOldId2NewIdMap.
			for (String fullIdToReplace : fullIdsToReplace) {
				fillOldId2NewIdMap(fullIdToReplace, oldId2newIdMapTemp, oldId2newIdMap);
			}
			
			// Every other element with a non-empty id also gets an entry, taken from the temp map
			// or else its own id; the identity entries among them are dropped right after.
			for (IMFElement element : getRootElement().selectElements("//*[string(@id) != '']")) {
				String id = element.valueOf("@id");
				if (!oldId2newIdMap.containsKey(id)) {
					String newId = Strings2.defaultIfEmpty(oldId2newIdMapTemp.get(id), id);
					oldId2newIdMap.put(id, newId);
				}
			}
			
			// Remove unnecessary conversions
			Set<String> keysToRemove = Sets.newHashSet();
			// Keys are collected first and removed in a second loop, since removing from a HashMap
			// while iterating its key set throws ConcurrentModificationException.
			for (String oldId : oldId2newIdMap.keySet()) {
				String newId = oldId2newIdMap.get(oldId);
				if (oldId.equals(newId)) {
					keysToRemove.add(oldId);
				}
			}
			for (String key : keysToRemove) {
				oldId2newIdMap.remove(key);
			}
			
			if (DEBUG) {
				List<String> oldIds = Lists.newArrayList(oldId2newIdMap.keySet());
				Collections.sort(oldIds);
				System.out.println("Conversion map:\n");
				for (String oldId : oldIds) {
					String newId = oldId2newIdMap.get(oldId);
					System.out.println(oldId + " => " + newId);
				}
				System.out.println();
			}

			List<WRImportMultiFileProjectContext.ReplaceIdInfo> replaceIdInfoList = new ArrayList<WRImportMultiFileProjectContext.ReplaceIdInfo>();
			Collection<IMFElement> mainElements = getRootElement().selectElements("*");
			int size = mainElements.size();
			int i = 0;
			
			// Each top-level child is handed to the helper with the map, and the helper returns
			// the attribute rewrites it found; all results are gathered before any operation is
			// built.
			for (IMFElement child : mainElements) {
				List<WRImportMultiFileProjectContext.ReplaceIdInfo> l = MultiFileProjectConverterHelper.replaceIdForElement(child, rootElem, oldId2newIdMap, null);
				replaceIdInfoList.addAll(l);
				if (DEBUG) {
					System.out.println(WebMLElementLabelProvider.INSTANCE.getText(child) +
							":   " + (++i) + "/" + size + "  Empty=" + l.isEmpty());
				}
			}

			for (WRImportMultiFileProjectContext.ReplaceIdInfo info : replaceIdInfoList) {
				if (DEBUG) {
					System.out.println(info);
				}
				MFElement elem = info.elem;
				String attrName = info.attrName;
				redoOperations.add(new SetAttributeMFOperation(elem, attrName, info.newValue, getRootElement()));
				// Inserting at index 0 makes undo replay the changes in reverse, so if one
				// attribute is rewritten twice, its oldest value is restored last.
				undoOperations.add(0, new SetAttributeMFOperation(elem, attrName, info.oldValue, getRootElement()));
			}
		}
		
		/**
		 * Maps one full id to its new id and, by recursing, its prefix before the last '#'. For
		 * example, "Area1#Page1#Unit" mapped to "Area1#Page9#Unit" gives the prefixes
		 * "Area1#Page1" and "Area1#Page9". They differ, so "Area1#Page1" is processed too, and is
		 * mapped if the temp map has an entry for it. Recursion stops on equal prefixes, on an id
		 * without a temp entry, or on the empty prefix, which a '#' at index 0 or no '#' at all
		 * produces.
		 */
		private static void fillOldId2NewIdMap(String idToReplace, Map<String, String> oldId2newIdMapTemp, Map<String, String> oldId2newIdMap) {
			if (Strings.isNullOrEmpty(idToReplace)) {
				return;
			}
			String newId = oldId2newIdMapTemp.get(idToReplace);
			if (newId == null) {
				return;
			}
			
			String oldValue = oldId2newIdMap.get(idToReplace);
			// An id reached twice, for example as the prefix of two replaced ids, must map to the
			// same value each time; a conflict throws and aborts execute.
			if (oldValue != null) {
				if (!oldValue.equals(newId)) {
					throw new RuntimeException("Invalid new id replacing " + idToReplace + " " + oldValue + " vs" + newId);
				}
				return;
			}
			oldId2newIdMap.put(idToReplace, newId);

			String str1, str2;
			
			int i1 = idToReplace.lastIndexOf('#');
			if (i1 > 0) { 
				str1 = idToReplace.substring(0, i1);
			} else {
				str1 = "";
			}
			
			int i2 = newId.lastIndexOf('#');
			if (i2 > 0) { 
				str2 = newId.substring(0, i2);
			} else {
				str2 = "";
			}
			
			if (str1.equals(str2)) {
				return;
			}
			fillOldId2NewIdMap(str1, oldId2newIdMapTemp, oldId2newIdMap);
		}

		/**
		 * Undo and redo only replay the lists filled by execute; they do not recompute the id map.
		 */
		@Override
		public void undo() {
			if (showBusyIndicator) {
				BusyIndicator.showWhile(null, new Runnable() {
					public void run() {
						internalUndo();
					}
				});
			} else {
				internalUndo();
			}
		}
		
		final void internalUndo() {
			executeOperations(undoOperations);
			endOperationSession();
		}

		@Override
		public void redo() {
			if (showBusyIndicator) {
				BusyIndicator.showWhile(null, new Runnable() {
					public void run() {
						internalRedo();
					}
				});
			} else {
				internalRedo();
			}
		}
		
		final void internalRedo() {
			executeOperations(redoOperations);
			endOperationSession();
		}
	}
	
}
