/*
 * Enabled while the subclass finds a pattern creator for the selected elements. On run, the first
 * creator's work is wrapped in an anonymous command. Its execute builds the pattern into the first
 * selected element at the context menu's point and keeps the redo and undo operations the creator
 * returns; undo and redo replay those lists. The command goes onto the editor's command stack when
 * one is found, so it joins the undo history; otherwise it is only executed.
 */
package com.cyderex.commons.mf.ui.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.patterns.IModelPatternCreator;

/**
 * "Include pattern" actions of a model's editors (a plug-in action): puts the first pattern available for the
 * selection into the selected element, at the context menu's point, as one undoable command.
 */
public abstract class AbstractIncludePatternsAction extends PluginSelectionAction {

	private final String modelId;

	public AbstractIncludePatternsAction(String modelId, String id) {
		this.modelId = modelId;
		setId(id);
		setText("Include Pattern");
	}

	@Override
	public String getModelId() {
		return modelId;
	}

	/** The patterns that can go into the selection, null or empty for none. */
	protected abstract Collection<IModelPatternCreator> getAvailableModelPatternCreators(Collection<IMFElement> selectedElements);

	/**
	 * Edit parts are unwrapped to their models and anything that is not an IMFElement is dropped,
	 * in selection order. A selection that is not structured gives an empty list.
	 */
	private List<IMFElement> selectedElements() {
		List<IMFElement> elements = new ArrayList<IMFElement>();
		ISelection selection = getSelection();
		if (selection instanceof IStructuredSelection) {
			for (Object o : ((IStructuredSelection) selection).toList()) {
				Object model = o instanceof EditPart ? ((EditPart) o).getModel() : o;
				if (model instanceof IMFElement) {
					elements.add((IMFElement) model);
				}
			}
		}
		return elements;
	}

	@Override
	protected boolean calculateEnabled() {
		Collection<IModelPatternCreator> creators = getAvailableModelPatternCreators(selectedElements());
		return creators != null && !creators.isEmpty();
	}

	@Override
	public void run() {
		final List<IMFElement> selected = selectedElements();
		Collection<IModelPatternCreator> creators = getAvailableModelPatternCreators(selected);
		if (creators == null || creators.isEmpty()) {
			return;
		}
		// Only the first creator in the collection's iteration order is used when several are
		// available.
		final IModelPatternCreator creator = creators.iterator().next();
		final IMFElement target = selected.get(0);
		final Point location = getLocation();
		EditPartViewer viewer = null;
		CommandStack stack = null;
		// A graph editor supplies its own viewer and stack; a multi-editor supplies its active
		// graph editor's viewer and its own stack. Any other part leaves both null.
		if (getWorkbenchPart() instanceof MFGraphEditor) {
			viewer = ((MFGraphEditor) getWorkbenchPart()).getGraphicalViewer();
			stack = ((MFGraphEditor) getWorkbenchPart()).getCommandStack();
		} else if (getWorkbenchPart() instanceof MFMultiEditor) {
			MFGraphEditor editor = ((MFMultiEditor) getWorkbenchPart()).getActiveGraphEditor();
			viewer = editor != null ? editor.getGraphicalViewer() : null;
			stack = ((MFMultiEditor) getWorkbenchPart()).getCommandStack();
		}
		AbstractMFCommand command = new AbstractMFCommand(target) {
			private RedoUndoOperations ops;

			@Override
			public void execute() {
				MFUpdater updater = new MFUpdater(getModelId(), target.getRootElement());
				// The creator runs only here; ops keeps its result so undo and redo replay
				// recorded operations instead of calling the creator again.
				ops = creator.create(target, location, updater, MFUpdater.MFUpdaterDebugInfo.get());
				endOperationSession();
			}

			@Override
			public void undo() {
				executeOperations(ops.getUndoOperations());
				endOperationSession();
			}

			@Override
			public void redo() {
				// Redo replays the operations recorded by the first execute.
				List<IMFOperation> redo = ops.getRedoOperations();
				executeOperations(redo);
				endOperationSession();
			}
		};
		command.setLabel("Include " + creator.getName());
		command.setEditPartViewer(viewer);
		// Without a stack the command runs once and cannot be undone through a stack.
		if (stack != null) {
			stack.execute(command);
		} else {
			command.execute();
		}
	}
}
