package com.cyderex.commons.mf.ui.actions;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.ui.actions.WorkbenchPartAction;
import org.eclipse.ui.IWorkbenchPart;

/** An action of an editor part (not of its selection); enabled unless a subclass says otherwise. */
public abstract class MFWorkbenchPartAction extends WorkbenchPartAction {

	public MFWorkbenchPartAction(IWorkbenchPart part) {
		super(part);
	}

	public MFWorkbenchPartAction(IWorkbenchPart part, int style) {
		super(part, style);
	}

	@Override
	protected boolean calculateEnabled() {
		return true;
	}

	@Override
	public IWorkbenchPart getWorkbenchPart() {
		return super.getWorkbenchPart();
	}

	@Override
	public CommandStack getCommandStack() {
		return super.getCommandStack();
	}
}
