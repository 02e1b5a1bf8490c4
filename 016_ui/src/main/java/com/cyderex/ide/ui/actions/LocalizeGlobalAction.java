/*
 * Workbench action that runs LocalizeAction on a WebML element taken from the current selection,
 * and is enabled by LocalizeAction's check on that same element. The selection comes from the
 * window's selection service, or from the part's GraphicalViewer when that yields nothing; run and
 * calculateEnabled each resolve the element again on every call.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.MFWorkbenchPartAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.i18n.actions.LocalizeAction;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

public final class LocalizeGlobalAction extends MFWorkbenchPartAction {
	public LocalizeGlobalAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	public void run() {
		LocalizeAction.localizeElement(getSelectedElement(), getCommandStack());
	}

	@Override
	protected boolean calculateEnabled() {
		return LocalizeAction.computeCalculateEnabled(getSelectedElement());
	}

	/**
	 * Returns the selected model element when it is a WebML element; otherwise the web project of
	 * the first selected object, or edit part model, that is one; null when nothing matches or the
	 * selection is empty.
	 */
	private IWebMLElement getSelectedElement() {
		IStructuredSelection selection = getCurrentSelection();
		IMFElement elem = SelectionHelper.getModelElement(selection, true);
		if (elem instanceof IWebMLElement) {
			return (IWebMLElement) elem;
		} else if (selection != null && !selection.isEmpty()) {
			// falls back to the project of the first WebML element selected
			for (Object obj : selection.toArray()) {
				if (obj instanceof EditPart) {
					obj = ((EditPart) obj).getModel();
				}
				if (obj instanceof IWebMLElement) {
					return ((IWebMLElement) obj).getWebProject();
				}
			}
		}
		return null;
	}

	protected IStructuredSelection getCurrentSelection() {
		ISelection selection = null;
		try {
			IWorkbenchWindow window = getWorkbenchPart().getSite()
					.getWorkbenchWindow();
			// Any failure while reading the window's selection leaves selection null, so the
			// viewer fallback below is tried.
			selection = window.getSelectionService().getSelection();
		} catch (Throwable e) {
		}
		if (selection == null && getWorkbenchPart() != null) {
			GraphicalViewer viewer = getWorkbenchPart()
					.getAdapter(GraphicalViewer.class);
			selection = viewer.getSelection();
		}
		// Selections that are not structured are reported as null, which getSelectedElement
		// handles.
		if (selection instanceof IStructuredSelection) {
			return (IStructuredSelection) selection;
		} else {
			return null;
		}
	}
}
