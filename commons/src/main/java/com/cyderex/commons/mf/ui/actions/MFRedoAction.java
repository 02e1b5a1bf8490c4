package com.cyderex.commons.mf.ui.actions;

import org.eclipse.gef.ui.actions.RedoAction;
import org.eclipse.ui.IWorkbenchPart;

/** Redo of the model's command stack (the part adapts to it). */
public class MFRedoAction extends RedoAction {

	public MFRedoAction(IWorkbenchPart part) {
		super(part);
	}
}
