package com.cyderex.commons.mf.ui.actions;

import org.eclipse.gef.ui.actions.PrintAction;
import org.eclipse.ui.IWorkbenchPart;

/** Prints the diagram of the part's graphical viewer. */
public class MFPrintAction extends PrintAction {

	public MFPrintAction(IWorkbenchPart part) {
		super(part);
	}
}
