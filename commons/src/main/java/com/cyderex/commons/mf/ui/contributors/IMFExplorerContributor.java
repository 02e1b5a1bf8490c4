package com.cyderex.commons.mf.ui.contributors;

import java.util.List;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPartSite;

/** Adds sub-menus to the context menu of the project explorer. */
public interface IMFExplorerContributor {

	/**
	 * A sub-menu of the explorer's context menu, built for the current selection (it listens to
	 * the explorer's selection).
	 */
	public static abstract class MFExplorerMenuContributor implements ISelectionChangedListener {

		public abstract void selectionChanged(IStructuredSelection selection);

		/** The sub-menu for the current selection; null when it has nothing for it. */
		public abstract MenuManager createSubMenu();

		@Override
		public final void selectionChanged(SelectionChangedEvent event) {
			ISelection selection = event.getSelection();
			selectionChanged(selection instanceof IStructuredSelection ? (IStructuredSelection) selection
					: StructuredSelection.EMPTY);
		}

		public void dispose() {
		}
	}

	/** The menu contributors for the explorer of the site (null or empty: none). */
	List<MFExplorerMenuContributor> getMenuContributors(IWorkbenchPartSite site);
}
