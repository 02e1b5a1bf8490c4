package com.cyderex.commons.mf.ui.actions;

import org.eclipse.gef.ui.actions.UndoAction;
import org.eclipse.ui.IWorkbenchPart;

/** Undo of the model's command stack (the part adapts to it). */
public class MFUndoAction extends UndoAction {

	public MFUndoAction(IWorkbenchPart part) {
		super(part);
	}
}
