/*
 * Replaces a unit's sub-elements of a given name with new ones built from sort attribute data.
 * Each new element carries a reference attribute and an "order" value. The work runs through the
 * root's model updater. Old children are registered for deletion, new ones are attached and
 * registered as added, and update(true) returns undo and redo operation lists that are stored.
 * Undo runs the undo operations and then deletes the new children. Redo reattaches the children
 * and then runs the redo operations. A changed flag gates both undo and redo.
 */
package com.cyderex.ide.ui.commands.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.IUnitSubElement;
import com.cyderex.ide.ui.dialogs.SortAttributeInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public final class UpdateSortAttributesPropertyCommand extends
		AbstractMFCommand {

	private IMFElement unitElem;
	private String elemName;
	private String attrName;
	private List<SortAttributeInfo> newSortAtts;
	/**
	 * Set by execute. It is false when the updater returned no redo operations and no element was
	 * created.
	 */
	private boolean changed;
	private List<IMFElement> newSubElems;
	private List<IMFOperation> undoOperations;
	private List<IMFOperation> redoOperations;

	public UpdateSortAttributesPropertyCommand(IMFElement unitElem,
			List<SortAttributeInfo> newSortAtts, String elemName,
			String attrName) {
		super(unitElem);
		this.unitElem = unitElem;
		this.elemName = elemName;
		this.attrName = attrName;
		this.newSortAtts = newSortAtts;
	}

	@Override
	public final void execute() {
		MFUpdater updater = getRootElement().getModelUpdater();
		MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
		List<IMFElement> oldSubElems = unitElem.selectElements(elemName);
		changed = false;
		for (IMFElement oldSubElem : oldSubElems) {
			// Old children are not deleted directly here; their removal is left to the operations
			// the updater produces.
			updater.prepareToDelete(oldSubElem, this.getClass(), debugInfo);
		}
		newSubElems = new ArrayList<IMFElement>();
		for (SortAttributeInfo sortAttr : newSortAtts) {
			IMFElement newSubElem = createGenericElement(
					IUnitSubElement.class, elemName, getModelId());
			setAttribute(newSubElem, attrName, sortAttr.ref);
			setAttribute(newSubElem, "order", sortAttr.getOrder());
			addChild(newSubElem, unitElem, null);
			// Each new child is attached first and then reported to the updater, so the
			// post-update step sees it.
			updater.added(newSubElem, this.getClass(), debugInfo);
			newSubElems.add(newSubElem);
		}
		updater.prepareToPostUpdate(unitElem, this.getClass(), debugInfo);
		// The returned operations are kept for replay; execute itself does not call
		// endOperationSession.
		RedoUndoOperations undoRedoOperations = updater.update(true);
		redoOperations = undoRedoOperations.getRedoOperations();
		undoOperations = undoRedoOperations.getUndoOperations();
		// For example, an empty sort list that yields no operations gives false, and the unit is
		// not revealed.
		changed = !redoOperations.isEmpty() || !newSubElems.isEmpty();
		if (!changed) {
			return;
		}
		reveal(unitElem);
	}

	@Override
	public void undo() {
		// Because && binds tighter than ||, this returns when nothing changed or when there are no
		// undo operations and no new elements.
		if (!changed
				|| CollectionUtils.isEmpty(undoOperations)
				&& CollectionUtils.isEmpty(newSubElems)) {
			return;
		}
		// Operations are undone before the new children are deleted; redo uses the mirrored order.
		executeOperations(undoOperations);
		for (IMFElement newSubElem : newSubElems) {
			delete(newSubElem);
		}
		endOperationSession();
		reveal(unitElem);
	}

	@Override
	public void redo() {
		if (!changed
				|| CollectionUtils.isEmpty(redoOperations)
				&& CollectionUtils.isEmpty(newSubElems)) {
			return;
		}
		for (IMFElement newSubElem : newSubElems) {
			addChild(newSubElem, unitElem, null);
		}
		executeOperations(redoOperations);
		endOperationSession();
		reveal(unitElem);
	}
}
