/*
 * Brings a navigation flow's component computations into line with a map from page component id to
 * mode. Every model change is recorded as paired undo and redo operations. execute removes
 * computations whose id maps to null or empty, updates changed modes and adds children for new
 * ids. It then runs the model updater and merges in its operations. undo and redo replay the
 * stored lists, so execute must run first, because only execute fills them.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.IComponentComputation;
import com.cyderex.ide.model.INavigationFlow;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.gef.EditPartViewer;

public final class ComponentComputationsCommand extends AbstractMFCommand {

	private static final boolean showBusyIndicator = false;

	private final INavigationFlow fFlow;
	/**
	 * Read-only view of the caller's map; it is never modified here.
	 */
	private final Map<String, String> fNewComponentComputations;

	private final List<IMFOperation> undoOperations = Lists.newArrayList();
	private final List<IMFOperation> redoOperations = Lists.newArrayList();

	public ComponentComputationsCommand(final INavigationFlow flow, final Map<String, String> newComponentComputations, final EditPartViewer editPartViewer) {

		super(flow);

		setEditPartViewer(editPartViewer);

		fFlow = flow;

		Preconditions.checkNotNull(fFlow);

		// A null map behaves as empty, so every existing computation gets removed.
		if (newComponentComputations == null) {
			fNewComponentComputations = Collections.emptyMap();
		} else {
			fNewComponentComputations = Collections.unmodifiableMap(newComponentComputations);
		}
	}

	@Override
	public boolean canExecute() {
		return true;
	}

	@Override
	public void execute() {
		internalExecute();
	}

	private void internalExecute() {

		final MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();

		final Set<String> visitedPageComponentIds = Sets.newHashSet();

		for (final IComponentComputation unitComputation : fFlow.getComponentComputationList()) {

			final String pageComponentId = unitComputation.getPageComponentId();

			final String oldMode = unitComputation.valueOf("@mode");

			final String newMode = fNewComponentComputations.get(pageComponentId);

			// An id missing from the map gives null here, so its computation is removed. A change
			// from mode "a" to "b" records one attribute change, and an equal mode records
			// nothing.
			if (Strings.isNullOrEmpty(newMode)) {
				Operations.removeNode(unitComputation, undoOperations, redoOperations, getRootElement());
			} else if (!(oldMode.equals(newMode))) {
				Operations.changeAttributeValue(unitComputation, "mode", newMode, undoOperations, redoOperations, getRootElement());
			}

			// Marking the id keeps the second loop from creating a duplicate computation for it.
			visitedPageComponentIds.add(pageComponentId);
		}

		for (final String pageComponentId : fNewComponentComputations.keySet()) {

			if (visitedPageComponentIds.contains(pageComponentId)) {
				continue;
			}
			/*
			 * A new unit computation is created
			 */
			visitedPageComponentIds.add(pageComponentId);

			final String newMode = fNewComponentComputations.get(pageComponentId);

			// An unseen id mapped to an empty mode has nothing to create.
			if (Strings.isNullOrEmpty(newMode)) {
				continue;
			}

			final MFElement newComponentComputation = WebMLElementHelper.createElement(IComponentComputation.class, fFlow, getRootElement(), false, false);
			newComponentComputation.setAttribute("componentId", pageComponentId);
			newComponentComputation.setAttribute("mode", newMode);

			// Adding through Operations records the addition in both lists, like the removals and
			// changes above.
			Operations.addNode(newComponentComputation, fFlow, null, false, undoOperations, redoOperations, getRootElement());
		}

		final MFUpdater updater = getRootElement().getModelUpdater();

		// The updater is told which flow and command caused the edits before update runs, and
		// update returns its own undo and redo operations.
		updater.prepareToPostUpdate(fFlow, getClass(), debugInfo);

		final RedoUndoOperations undoRedoOperations = updater.update(true);
		redoOperations.addAll(undoRedoOperations.getRedoOperations());
		// The updater's redo steps run after ours. Its undo steps are inserted at the front, so
		// undo reverses them first.
		undoOperations.addAll(0, undoRedoOperations.getUndoOperations());

		// Equal sizes keep the lists paired. A map that matches every existing mode and adds
		// nothing, with no updater operations, leaves redo empty, and execute throws
		// IllegalStateException.
		Preconditions.checkState(redoOperations.size() == undoOperations.size());
		Preconditions.checkState(!redoOperations.isEmpty(), "Unseless command");
	}

	@Override
	public void undo() {
		internalUndo();
	}

	private void internalUndo() {
		// Replays the undo list in stored order, then ends the operation session as execute's
		// callers elsewhere do.
		executeOperations(undoOperations);
		endOperationSession();
	}

	@Override
	public void redo() {
		internalRedo();
	}

	private void internalRedo() {
		executeOperations(redoOperations);
		endOperationSession();
	}

}
