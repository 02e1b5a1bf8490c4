package com.cyderex.commons.mf.ui.actions;

import org.eclipse.gef.ui.actions.DirectEditAction;
import org.eclipse.ui.IWorkbenchPart;

/** Starts the in-place editing (rename) of the selected element. */
public class MFDirectEditAction extends DirectEditAction {

	public MFDirectEditAction(IWorkbenchPart part) {
		super(part);
	}
}
