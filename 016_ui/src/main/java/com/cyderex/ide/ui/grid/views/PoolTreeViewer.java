/*
 * A tree viewer of the model pool whose user-driven selection is mirrored into the grid graphical
 * viewer and the active graph editor. The synchronizer's syncingPoolTree flag is raised during
 * programmatic input and selection changes made through the protected methods, and during the
 * synchronizer's own work. This keeps those changes from echoing back as new syncs. The
 * synchronizer turns the first selected object into a model element and keeps it only if the
 * current input page is among its ancestors. It then looks up the matching edit part in both
 * viewers' registries.
 */
package com.cyderex.ide.ui.grid.views;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IWebMLElement;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * Models Picker tree viewer of layout viewer editor part.
 *
 */
public final class PoolTreeViewer extends TreeViewer {

	/**
	 * One synchronizer per viewer, registered as a selection listener in the constructor; the
	 * protected setters toggle its flag directly.
	 */
	private final PoolTreeSynchronizer poolTreeSynchronizer;

	public PoolTreeViewer(final AbstractViewPageConfiguration<?> conf, final Composite parent, final int style) {
		super(parent, style);
		Preconditions.checkNotNull(conf);
		poolTreeSynchronizer = new PoolTreeSynchronizer(conf);
		addSelectionChangedListener(poolTreeSynchronizer);
	}
	
	/**
	 * The flag is cleared in finally, so an exception from setInput cannot leave the synchronizer
	 * muted.
	 */
	public void setInputProtected(Object input) {
		poolTreeSynchronizer.syncingPoolTree = true;
		try {
			super.setInput(input);
		} finally {
			poolTreeSynchronizer.syncingPoolTree = false;
		}
	}
	
	public void setSelectionProtected(ISelection selection) {
		setSelectionProtected(selection, false);
	}

	public void setSelectionProtected(ISelection selection, boolean reveal) {
		poolTreeSynchronizer.syncingPoolTree = true;
		try {
			super.setSelection(selection, reveal);
		} finally {
			poolTreeSynchronizer.syncingPoolTree = false;
		}
	}

	private static final class PoolTreeSynchronizer implements ISelectionChangedListener {
		/**
		 * Checked on entry and held for the whole sync, so selection events fired by this class's
		 * own setSelection calls are ignored.
		 */
		boolean syncingPoolTree = false;
		private final AbstractViewPageConfiguration<?> conf;
		private final LayoutViewerEditorPart fLayoutViewerEditorPart;

		public PoolTreeSynchronizer(final AbstractViewPageConfiguration<?> conf) {
			this.conf = conf;
			Preconditions.checkNotNull(conf);
			fLayoutViewerEditorPart = this.conf.layoutViewerEditorPart;
		}

		public void selectionChanged(SelectionChangedEvent event) {
			if (syncingPoolTree) {
				return;
			}
			// Every early return below still clears the flag through the finally block.
			try {
				syncingPoolTree = true;
				if (fLayoutViewerEditorPart.getWebProjectEditor() == null || fLayoutViewerEditorPart.getInputPage() == null) {
					return;
				}
				// get the active graph editor, whose selection is updated as well
				MFGraphEditor graphEditor = MFUIPlugin.getActiveGraphEditor();
				if (graphEditor == null) {
					return;
				}
				GraphicalViewer objTemp = (GraphicalViewer) graphEditor.getAdapter(EditPartViewer.class);
				// Only a scrolling graphical viewer exposes the registry and reveal used below, so
				// any other viewer stops the sync.
				if (!(objTemp instanceof MFScrollingGraphicalViewer)) {
					return;
				}
				MFScrollingGraphicalViewer externalGraphicalViewer = (MFScrollingGraphicalViewer) objTemp;
				EditPart externalEditPart = null;
				EditPart gridEditPart = null;
				ISelection sel = conf.getPoolTreeViewer().getSelection();
				if (sel instanceof IStructuredSelection) {
					IStructuredSelection sSel = (IStructuredSelection) sel;
					Object obj = sSel.getFirstElement();
					IWebMLElement elem = null;
					// Only pages, alternatives, view component, module and toolbar nodes map to a
					// model element. Other nodes, such as attributes, events or custom locations,
					// leave elem null, and then both viewers are cleared.
					if (obj instanceof IPage || obj instanceof IAlternative) {
						elem = (IWebMLElement) obj;
					} else if (obj instanceof GridTreeNodes.ViewComponentGridTreeNode) {
						elem = ((GridTreeNodes.ViewComponentGridTreeNode) obj).getViewComponent();
					} else if (obj instanceof GridTreeNodes.ModuleGridTreeNode) {
						elem = ((GridTreeNodes.ModuleGridTreeNode) obj).getModule();
					} else if (obj instanceof GridTreeNodes.ToolbarGridTreeNode) {
						elem = ((GridTreeNodes.ToolbarGridTreeNode) obj).getToolbar();
					} 
					// check if the selected element is in the current page
					if (elem != null) {
						IGenericPanelLike inputPage = conf.layoutViewerEditorPart.getInputPage();
						if (inputPage != null) {
							boolean found = false;
							// Walks from elem itself up its parent chain. A selected page that is
							// the input page matches at once, and an element under another page is
							// dropped.
							for (IMFElement e = elem; e != null; e = e.getParentElement()) {
								if (e == inputPage) {
									found = true;
									break;
								}
							}
							if (!found) {
								elem = null;
							}
						}
					}
					if (elem != null) {
						// The registries are keyed by model element; an element without an edit
						// part in a viewer yields null, which clears that viewer below.
						externalEditPart = (EditPart) externalGraphicalViewer.getEditPartRegistry().get(elem);
						gridEditPart = (EditPart) conf.getGridGraphicalViewer().getEditPartRegistry().get(elem);
					}
				}
				// hide the highlight selection of the two graphical views
				conf.hideGridGraphicalViewerHighlightSelection();
				conf.hideEditorGraphicalViewerHighlightSelection();
				// The grid's setSelection runs with the editor part in syncing mode, and the
				// previous mode is restored afterwards, so a sync already in progress keeps its
				// state.
				boolean oldSyncing = fLayoutViewerEditorPart.isSyncing();
				fLayoutViewerEditorPart.setSyncingOn();
				try {
					// show selection in the grid view
					if (gridEditPart != null) {
						conf.getGridGraphicalViewer().setSelection(new StructuredSelection(new Object[] { gridEditPart }));
					} else {
						conf.getGridGraphicalViewer().setSelection(StructuredSelection.EMPTY);
					}
				} finally {
					fLayoutViewerEditorPart.setSyncing(oldSyncing);
				}
				// show selection in the editor
				if (externalEditPart != null) {
					externalGraphicalViewer.setSelection(new StructuredSelection(new Object[] { externalEditPart }));
					// reveal scrolls the external editor so the selected part is visible.
					externalGraphicalViewer.reveal(externalEditPart);
				} else {
					externalGraphicalViewer.setSelection(StructuredSelection.EMPTY);
				}
			} finally {
				syncingPoolTree = false;
			}
		}
	}
}
