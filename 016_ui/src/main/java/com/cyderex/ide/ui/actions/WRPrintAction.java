/*
 * Prints the diagram of the active graph editor when the part is a multi-page editor, or otherwise
 * of the part itself. getViewer finds the graphical viewer, and both calculateEnabled and run go
 * through it, so the action is disabled whenever no viewer can be found.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.actions.MFPrintAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;

import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.print.PrintGraphicalViewerOperation;
import org.eclipse.swt.SWT;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Prints the diagram of the page shown in the project editor (the multi-page editor itself has
 * no graphical viewer).
 */
public class WRPrintAction extends MFPrintAction {

	public WRPrintAction(IWorkbenchPart part) {
		super(part);
	}

	private GraphicalViewer getViewer() {
		IWorkbenchPart part = getWorkbenchPart();
		// A multi-page editor is replaced by its active graph editor, which may be null; the null
		// check below then yields no viewer.
		if (part instanceof MFMultiEditor) {
			MFGraphEditor graphEditor = ((MFMultiEditor) part).getActiveGraphEditor();
			part = graphEditor;
		}
		return part == null ? null : part.getAdapter(GraphicalViewer.class);
	}

	@Override
	protected boolean calculateEnabled() {
		return getViewer() != null && super.calculateEnabled();
	}

	@Override
	public void run() {
		GraphicalViewer viewer = getViewer();
		if (viewer == null) {
			return;
		}
		// The dialog returns null when cancelled, so nothing is printed; the printer is disposed
		// in finally even if the print operation throws.
		PrinterData data = new PrintDialog(viewer.getControl().getShell(), SWT.NULL).open();
		if (data != null) {
			Printer printer = new Printer(data);
			try {
				new PrintGraphicalViewerOperation(printer, viewer).run(getWorkbenchPart().getTitle());
			} finally {
				printer.dispose();
			}
		}
	}
}
