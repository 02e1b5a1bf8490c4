/*
 * Synchronizes an element's VRValidationLink children with a map from link id to action. During
 * execute, each change is applied at once while its inverse is recorded. A link whose id maps to
 * nothing or to an empty action is deleted, and a link whose action differs is updated. Each id
 * not yet present gets a new link. The model updater then runs, and its own redo and undo
 * operations are merged into the lists. undo and redo only replay these lists, so execute must run
 * first.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.IUnitSubElement;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.gef.EditPartViewer;

public final class ValidationLinksCommand extends AbstractMFCommand {
	private final static boolean showBusyIndicator = false;
	/**
	 * Never null: a null argument becomes an empty map, and otherwise a read-only view of the
	 * caller's map is kept.
	 */
	private final Map<String, String> fActionByLinkId;
	private final IMFElement element;
	/**
	 * undoOperations is built by inserting at the front, so it runs the inverses in reverse order
	 * of redoOperations.
	 */
	private final List<IMFOperation> undoOperations, redoOperations;
		
	/**
	 * Create a new instance of this command
	 * 
	 * @param element
	 * @param actionByLinkId
	 * @param editPartViewer
	 */
	public ValidationLinksCommand(final IMFElement element, final Map<String, String> actionByLinkId, final EditPartViewer editPartViewer) {
		super(element);
		this.element = element;
		undoOperations = Lists.newArrayList();		
		redoOperations = Lists.newArrayList();
		setEditPartViewer(editPartViewer);
		Preconditions.checkNotNull(element);
		if(actionByLinkId==null) {
			fActionByLinkId = Collections.emptyMap();
		} else {
			fActionByLinkId = Collections.unmodifiableMap(actionByLinkId);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean canExecute() {
		// Always true; a run that produces no change is rejected by the final state check in
		// internalExecute instead.
		return true;
	}
		
	/**
	 * {@inheritDoc}
	 */
	public void execute() {
		internalExecute();
	}
	
	private void internalExecute() {
		final MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
		final List<IMFElement> validationLinks = element.selectElements("VRValidationLink");
		final Set<String> visitedLinkIds = Sets.newHashSet();
		for(final IMFElement validationLink:validationLinks) {
			final String linkId = validationLink.valueOf("@linkId");
			final String oldAction = validationLink.valueOf("@action");
			final String newAction = fActionByLinkId.get(linkId);
			// The parent and next sibling are captured before deletion, so the undo can reinsert
			// the link at its former position.
			if(Strings.isNullOrEmpty(newAction)) {
				final IMFElement oldParent = validationLink.getParentElement();
				final IMFElement oldSibling = validationLink.getNextSiblingElement();
				undoOperations.add(0, new AddChildMFOperation(validationLink, oldParent, oldSibling, getRootElement()));
				final IMFOperation redoOp = new DeleteMFOperation(validationLink, getRootElement()); 
				redoOperations.add(redoOp);
				redoOp.execute();
			} else if(!oldAction.equals(newAction)) {
				undoOperations.add(0, new SetAttributeMFOperation(validationLink, "action", oldAction, getRootElement()));
				final IMFOperation redoOp = new SetAttributeMFOperation(validationLink, "action", newAction, getRootElement());
				redoOperations.add(redoOp);
				redoOp.execute();
			}
			// Deleted and unchanged links are marked too, so the second loop never creates a
			// duplicate or re-creates a link whose id mapped to an empty action.
			visitedLinkIds.add(linkId);
		}
		// With the map {a:x, b:y} and only link a present with action z, link a is set to x and
		// link b is created with action y.
		for(final String linkId:fActionByLinkId.keySet()) {
			if(visitedLinkIds.contains(linkId)) continue;
			final String newAction = fActionByLinkId.get(linkId);
			// The attributes are set directly on the detached element, so only the add and its
			// delete inverse are recorded.
			final MFElement newSubElem = (MFElement)createGenericElement(IUnitSubElement.class, "VRValidationLink", getModelId());
			newSubElem.setAttribute("linkId", linkId);
			newSubElem.setAttribute("action", newAction);
			undoOperations.add(0, new DeleteMFOperation(newSubElem, getRootElement()));
			final IMFOperation redoOp = new AddChildMFOperation(newSubElem, element, null, getRootElement());
			redoOperations.add(redoOp);
			redoOp.execute();
			visitedLinkIds.add(linkId);			
		}
		// The updater's resulting operations are added at the end of the redo list and at the
		// front of the undo list, so undo reverses them before this command's own changes.
		final MFUpdater updater = getRootElement().getModelUpdater();
		updater.prepareToPostUpdate(element, getClass(), debugInfo);
		final RedoUndoOperations undoRedoOperations = updater.update(true);
		redoOperations.addAll(undoRedoOperations.getRedoOperations());
		undoOperations.addAll(0, undoRedoOperations.getUndoOperations());
		// Each recorded change must have exactly one inverse; the next check throws
		// IllegalStateException when nothing changed at all.
		Preconditions.checkState(redoOperations.size()==undoOperations.size());
		Preconditions.checkState(!redoOperations.isEmpty(), "Unseless command");
	}	
	
	/**
	 * {@inheritDoc}
	 */
	public void undo() {
		internalUndo();
	}	
	
	private void internalUndo() {
		executeOperations(undoOperations);
		endOperationSession();
	}
		
	/**
	 * {@inheritDoc}
	 */
	public void redo() {
		internalRedo();
	}
	
	private void internalRedo() {
		executeOperations(redoOperations);
		endOperationSession();
	}
}
