package com.cyderex.commons.mf.ui.commands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;

import com.cyderex.commons.mf.IBag;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.PasteOperationInfo;
import com.cyderex.commons.mf.operations.RedoUndoOperations;

/**
 * Pastes copied elements under a target: the clipboard handler of the target builds the paste operations, which
 * the command runs (redo) and reverts (undo). The pasted elements are selected.
 */
public class PasteCommand extends AbstractMFCommand {

	/** Paste parameter: Boolean.TRUE leaves out the connections to elements that were not copied. */
	public static final String EXCLUDE_EXTERNAL_CONNECTIONS_PARAM = "excludeExternalConnections";
	/** Paste parameter: the point (viewer coordinates) the elements are pasted at. */
	public static final String LOCATION_PARAM = "lastCursorLocation";

	private final IMFElement target;
	private final ClipboardElementSet clipboardElementSet;
	private final Map<String, Object> params;
	private final boolean enableEndOperationSession;
	private final Map<String, Object> otherCommandData = new HashMap<String, Object>();
	private final List<IMFOperation> redoOperations = new ArrayList<IMFOperation>();
	private final List<IMFOperation> undoOperations = new ArrayList<IMFOperation>();
	private final Map<String, String> oldId2newIdMap = new LinkedHashMap<String, String>();
	private final Set<IMFElement> elementsToSelect = new LinkedHashSet<IMFElement>();
	private final Set<IMFElement> createdElements = new LinkedHashSet<IMFElement>();

	public PasteCommand(IMFElement target, ClipboardElementSet clipboardElementSet, Map<String, Object> params,
			boolean enableEndOperationSession) {
		super(target);
		this.target = target;
		this.clipboardElementSet = clipboardElementSet;
		this.params = params != null ? params : new HashMap<String, Object>();
		this.enableEndOperationSession = enableEndOperationSession;
		setLabel("Paste");
	}

	public IMFElement getTarget() {
		return target;
	}

	public ClipboardElementSet getClipboardElementSet() {
		return clipboardElementSet;
	}

	/** Data that callers hand to the paste (e.g. ids to move afterwards), by key. */
	public void putOtherCommandData(String key, Object value) {
		otherCommandData.put(key, value);
	}

	public Object getOtherCommandData(String key) {
		return otherCommandData.get(key);
	}

	/** Copied ids to the ids of the pasted elements (filled by execute). */
	public Map<String, String> getOldId2newIdMap() {
		return oldId2newIdMap;
	}

	public java.util.List<IMFElement> getElementsToSelect() {
		return new java.util.ArrayList<IMFElement>(elementsToSelect);
	}

	public Collection<IMFElement> getCreatedElements() {
		return createdElements;
	}

	@Override
	public boolean canExecute() {
		return target != null && clipboardElementSet != null && !clipboardElementSet.isEmpty();
	}

	@Override
	public void execute() {
		redoOperations.clear();
		undoOperations.clear();
		oldId2newIdMap.clear();
		elementsToSelect.clear();
		createdElements.clear();
		// the target's handler pastes, once, the copied elements of the types it takes (its public types); those of the
		// target's own type that it does not take go beside it: the handler of its parent (a bag's owner) pastes them
		IMFClipboardHandler targetHandler = target.getClipboardHandler();
		Map<IMFElement, IMFClipboardHandler> used = new LinkedHashMap<IMFElement, IMFClipboardHandler>();
		if (targetHandler != null) {
			used.put(target, targetHandler);
			IMFElement parent = target.getParentElement() instanceof IBag ? target.getParentElement().getParentElement()
					: target.getParentElement();
			if (parent != null && parent.getClipboardHandler() != null
					&& !targetHandler.getPublicTypes().contains(target.getPublicType())) {
				for (ClipboardElement element : clipboardElementSet.elements) {
					if (element.type == target.getPublicType()) {
						used.put(parent, parent.getClipboardHandler());
						break;
					}
				}
			}
		}
		for (Map.Entry<IMFElement, IMFClipboardHandler> entry : used.entrySet()) {
			PasteOperationInfo info = entry.getValue().getPasteOperations(entry.getKey(), clipboardElementSet, params,
					new NullProgressMonitor());
			if (info == null) {
				continue;
			}
			executeOperations(info.redoOperations);
			redoOperations.addAll(info.redoOperations);
			// undone in reverse order of the handlers
			undoOperations.addAll(0, info.undoOperations);
			if (info.oldId2newIdMap != null) {
				oldId2newIdMap.putAll(info.oldId2newIdMap);
			}
			if (info.elementsToSelect != null) {
				elementsToSelect.addAll(info.elementsToSelect);
			}
			if (info.createdElements != null) {
				createdElements.addAll(info.createdElements);
			}
		}
		// the pasted elements go through the model's updater, as ConvertToGenerictFlowCommand does
		// after its paste: their update strategies ask the post-updates of what holds them (a class's attribute order)
		if (!createdElements.isEmpty()) {
			MFUpdater updater = target.getRootElement().getModelUpdater();
			for (IMFElement element : createdElements) {
				updater.added(element, getClass(), MFUpdater.MFUpdaterDebugInfo.get());
			}
			RedoUndoOperations postUpdate = updater.update(false);
			redoOperations.addAll(postUpdate.getRedoOperations());
			undoOperations.addAll(0, postUpdate.getUndoOperations());
		}
		selectPasted();
	}

	@Override
	public void undo() {
		executeOperations(undoOperations);
		if (enableEndOperationSession) {
			endOperationSession();
		}
	}

	@Override
	public void redo() {
		executeOperations(redoOperations);
		selectPasted();
	}

	private void selectPasted() {
		if (!elementsToSelect.isEmpty()) {
			deselectAll();
			for (IMFElement element : elementsToSelect) {
				select(element);
			}
		}
		if (enableEndOperationSession) {
			endOperationSession();
		}
	}
}
