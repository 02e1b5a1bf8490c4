/*
 * Wraps the element's post-update strategy in an operations command. doExecute hands the element,
 * the base class's undo and redo lists, the root, this class and the debug info to
 * Operations.postUpdate, which fills the lists.
 */
package com.cyderex.commons.mf.ui.commands;

import java.util.List;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;

/** Runs the post-update strategy of an element (e.g. a quick fix bringing it up to date); undoable. */
public class PostUpdateElementCommand extends AbstractOperationsCommand {

	private final IMFElement element;

	public PostUpdateElementCommand(IMFElement element, String label) {
		// The false argument tells the base command not to show the busy indicator.
		super(element.getRootElement(), false);
		this.element = element;
		setLabel(label);
	}

	@Override
	protected void doExecute(List<IMFOperation> undoOperations, List<IMFOperation> redoOperations,
			IMFRootElement rootElement, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		Operations.postUpdate(element, undoOperations, redoOperations, rootElement, false, getClass(), debugInfo);
	}
}
