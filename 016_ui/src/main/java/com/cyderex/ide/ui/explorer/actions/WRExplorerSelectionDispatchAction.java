package com.cyderex.ide.ui.explorer.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchSite;

/**
 * An explorer action that follows the selection of its site: selection changes and runs are
 * dispatched to {@link #selectionChanged(IStructuredSelection)} and
 * {@link #run(IStructuredSelection)} with the structured selection (empty for any other kind).
 */
public abstract class WRExplorerSelectionDispatchAction extends Action implements ISelectionChangedListener {

	private final IWorkbenchSite site;

	protected WRExplorerSelectionDispatchAction(IWorkbenchSite site) {
		this.site = site;
	}

	public final IWorkbenchSite getSite() {
		return site;
	}

	public final Shell getShell() {
		return site.getShell();
	}

	public final ISelectionProvider getSelectionProvider() {
		return site.getSelectionProvider();
	}

	/** The current selection of the site, as a structured selection. */
	public final IStructuredSelection getStructuredSelection() {
		ISelectionProvider provider = getSelectionProvider();
		return toStructured(provider != null ? provider.getSelection() : null);
	}

	/** Updates the enablement for the given selection. */
	public void selectionChanged(IStructuredSelection selection) {
		setEnabled(false);
	}

	/** Runs on the given selection; does nothing unless overridden. */
	public void run(IStructuredSelection selection) {
	}

	@Override
	public final void selectionChanged(SelectionChangedEvent event) {
		selectionChanged(toStructured(event.getSelection()));
	}

	@Override
	public void run() {
		run(getStructuredSelection());
	}

	private static IStructuredSelection toStructured(ISelection selection) {
		return selection instanceof IStructuredSelection ? (IStructuredSelection) selection : StructuredSelection.EMPTY;
	}
}
