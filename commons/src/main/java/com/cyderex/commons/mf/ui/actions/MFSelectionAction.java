/*
 * Turns the GEF selection into model elements and enables the action through the
 * doCalculateEnabled hook. The hook gets the project and root of the first element, and its
 * default answer enables any selection containing at least one model element. The class also keeps
 * the selection provider it is given, so getSelectionProvider can return it.
 */
package com.cyderex.commons.mf.ui.actions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;

/**
 * An action on the selected model elements of one model; enabled by doCalculateEnabled with the
 * project and root of the selection.
 */
public abstract class MFSelectionAction extends SelectionAction {

	/**
	 * Copy of the provider given to setSelectionProvider, returned by getSelectionProvider.
	 */
	private ISelectionProvider selectionProvider;

	public MFSelectionAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	public void setSelectionProvider(ISelectionProvider provider) {
		super.setSelectionProvider(provider);
		selectionProvider = provider;
	}

	/** The provider set by setSelectionProvider, null when none was set. */
	public ISelectionProvider getSelectionProvider() {
		return selectionProvider;
	}

	/**
	 * Only delegates to the superclass; declared public so code outside subclasses can set the
	 * part.
	 */
	@Override
	public void setWorkbenchPart(IWorkbenchPart part) {
		super.setWorkbenchPart(part);
	}

	@Override
	public void setSelection(ISelection selection) {
		super.setSelection(selection);
	}

	@Override
	public ISelection getSelection() {
		return super.getSelection();
	}

	/** The model elements of the selection (edit parts are replaced by their models). */
	protected List<IMFElement> getSelectedModels() {
		List<IMFElement> models = new ArrayList<IMFElement>();
		ISelection selection = getSelection();
		if (selection instanceof IStructuredSelection) {
			// Items that are not model elements are skipped, so the list follows the selection
			// order and may be shorter than the selection or empty.
			for (Object item : ((IStructuredSelection) selection).toList()) {
				if (item instanceof EditPart) {
					item = ((EditPart) item).getModel();
				}
				if (item instanceof IMFElement) {
					models.add((IMFElement) item);
				}
			}
		}
		return models;
	}

	@Override
	protected boolean calculateEnabled() {
		List<IMFElement> selection = getSelectedModels();
		if (selection.isEmpty()) {
			return false;
		}
		// The project and root come from the first element alone.
		IMFRootElement root = selection.get(0).getRootElement();
		// Either value may be null, for an element outside a model or a root without a file, and
		// doCalculateEnabled receives those nulls.
		IFile file = root == null ? null : MFPlugin.getDefault().getFile(root);
		IProject project = file == null ? null : file.getProject();
		return doCalculateEnabled(project, root, selection);
	}

	protected boolean doCalculateEnabled(IProject project, IMFRootElement element, List<IMFElement> selection) {
		return true;
	}
}
