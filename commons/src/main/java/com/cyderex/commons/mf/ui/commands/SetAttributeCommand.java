package com.cyderex.commons.mf.ui.commands;

import org.eclipse.gef.EditPartViewer;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;

/**
 * Sets one attribute of one element through the model updater, as a delete does: the element's
 * update strategy may prepare more changes, the post-update strategies prepared run after, and undo
 * and redo take back and bring back all of them.
 */
public class SetAttributeCommand extends AbstractMFCommand {

	private final IMFElement element;

	private final String attrName;

	private final String value;

	private RedoUndoOperations operations;

	public SetAttributeCommand(IMFElement element, String attrName, String value, String modelId,
			EditPartViewer viewer) {
		super(modelId);
		this.element = element;
		this.attrName = attrName;
		this.value = value;
		setRootElement(element);
		setEditPartViewer(viewer);
		setLabel("Set " + attrName);
	}

	public IMFElement getElement() {
		return element;
	}

	public String getAttributeName() {
		return attrName;
	}

	public String getValue() {
		return value;
	}

	@Override
	public boolean canExecute() {
		return element != null && attrName != null;
	}

	@Override
	public void execute() {
		MFUpdater updater = setRootElement(element).getModelUpdater();
		updater.prepareToSetAttribute(element, attrName, value, getClass(), MFUpdater.MFUpdaterDebugInfo.get());
		operations = updater.update(false);
		select(element);
		endOperationSession();
	}

	@Override
	public void redo() {
		operations.executeRedoOperations();
		select(element);
		endOperationSession();
	}

	@Override
	public void undo() {
		operations.executeUndoOperations();
		select(element);
		endOperationSession();
	}
}
