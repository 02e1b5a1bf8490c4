/*
 * Opens a compare editor on the current selection. setSelection stores the selection, builds a
 * compare input once with the save-confirmation property off, and enables the action when the
 * input accepts the selection; run hands the selection to the input and opens the editor.
 */
package com.cyderex.ide.ui.explorer.actions;

import com.cyderex.ide.ui.explorer.views.WRCustomCompareInput;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareUI;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPage;

public class WRExplorerCustomCompareAction extends Action {
	
	public static final String ID = "org.eclipse.ui.CustomCompareAction"; //$NON-NLS-1$

	private IWorkbenchPage fWorkbenchPage;
	private IStructuredSelection selection;
	private WRCustomCompareInput fInput;


	public WRExplorerCustomCompareAction(IWorkbenchPage workbenchPage) {
		super("Compare Each Other");
		setToolTipText("Compare Each Other");
		fWorkbenchPage= workbenchPage;
		setSelection(StructuredSelection.EMPTY);
	}
	

	public final void setSelection(IStructuredSelection selection) {
		this.selection = selection;
		
		if (fInput == null) {
			CompareConfiguration cc= new CompareConfiguration();
			cc.setProperty("org.eclipse.compare.internal.CONFIRM_SAVE_PROPERTY", Boolean.FALSE);
			fInput = new WRCustomCompareInput(cc);
		}
		boolean en= selection != null && fInput != null && WRCustomCompareInput.isEnabled(selection);
		setEnabled(en);
	}		
	
	/*
	 * (non-Javadoc)
	 * Method declared in Action.
	 */	
	public void run() {
		if (fInput != null && isEnabled()) {
			fInput.setSelection(selection);
			fInput.initializeCompareConfiguration();
			
			CompareUI.openCompareEditorOnPage(fInput, fWorkbenchPage);
			// The input now belongs to the opened editor. The next setSelection builds a new one,
			// and until then run does nothing.
			fInput= null;
		}
	}

}
