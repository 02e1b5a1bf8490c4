package com.cyderex.commons.mf.ui.commands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;

/**
 * A command whose subclass runs the model changes in doExecute and records them as operations
 * (redo list in execution order, undo list in undo order); undo and redo replay the lists.
 */
public abstract class AbstractOperationsCommand extends AbstractMFCommand {

	private final boolean showBusyIndicator;

	private final List<IMFOperation> undoOperations = new ArrayList<IMFOperation>();

	private final List<IMFOperation> redoOperations = new ArrayList<IMFOperation>();

	public AbstractOperationsCommand(IMFRootElement rootElement, boolean showBusyIndicator) {
		super(rootElement);
		this.showBusyIndicator = showBusyIndicator;
	}

	/** Changes the model (running each operation) and records the operations. */
	protected abstract void doExecute(List<IMFOperation> undoOperations, List<IMFOperation> redoOperations,
			IMFRootElement rootElement, MFUpdater.MFUpdaterDebugInfo debugInfo);

	protected void handleUndone() {
	}

	protected void handleRedone() {
	}

	/** What execute and redo leave selected: an element, a collection of elements, or null (the selection stays). */
	protected Object getNewSelectedElement() {
		return null;
	}

	/** What undo leaves selected, as for getNewSelectedElement. */
	protected Object getOldSelectedElement() {
		return null;
	}

	private void selectElements(Object elements) {
		for (Object element : elements instanceof Collection ? (Collection<?>) elements
				: Collections.singletonList(elements)) {
			if (element instanceof IMFElement) {
				select((IMFElement) element);
			}
		}
	}

	@Override
	public final void execute() {
		Display display = Display.getCurrent();
		if (showBusyIndicator && display != null) {
			BusyIndicator.showWhile(display, new Runnable() {
				public void run() {
					internalExecute();
				}
			});
		} else {
			internalExecute();
		}
	}

	protected void internalExecute() {
		undoOperations.clear();
		redoOperations.clear();
		doExecute(undoOperations, redoOperations, getRootElement(), MFUpdater.MFUpdaterDebugInfo.get());
		selectElements(getNewSelectedElement());
		endOperationSession();
	}

	@Override
	public void undo() {
		executeOperations(undoOperations);
		handleUndone();
		selectElements(getOldSelectedElement());
		endOperationSession();
	}

	@Override
	public void redo() {
		executeOperations(redoOperations);
		handleRedone();
		selectElements(getNewSelectedElement());
		endOperationSession();
	}
}
