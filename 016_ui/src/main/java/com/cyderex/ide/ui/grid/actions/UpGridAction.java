/*
 * Selects, in the layout outline, the element one level above the grid currently shown, and passes
 * that selection to the layout editor. Each subclass decides which element is the target from the
 * graphical viewer's new model, and the action is enabled only while that target is non-null. The
 * static perform method works from the target and the multi-editor alone. It first climbs from a
 * cell or grid container to a grid, then maps the grid to its edit part in the outline viewer, and
 * marks the selection so that the selected grid becomes the new input.
 */
package com.cyderex.ide.ui.grid.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.viewers.StructuredSelectionWithData;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IGridContainer;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.grid.views.AbstractViewPageConfiguration;
import com.cyderex.ide.ui.grid.views.GridViewHelper;
import com.cyderex.ide.ui.grid.views.LayoutViewerEditorPart;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * Listens to the configuration's graphical viewer, so the target is recomputed every time the
 * viewer's contents change.
 */
public abstract class UpGridAction extends Action implements
		AbstractViewPageConfiguration.IGraphicalViewerContentsListener {
	public static final String ID = "com.cyderex.ide.ui.grid.actions.up_grid_action"; //$NON-NLS-1$
	public static final ImageDescriptor IMG_DESCRIPTOR = WebMLImages.UP_GRID
			.getDescriptor();
	private final AbstractViewPageConfiguration<?> conf;
	private IMFElement targetElement;

	public UpGridAction(final AbstractViewPageConfiguration<?> conf) {
		this.conf = Preconditions.checkNotNull(conf);
		setId(ID);
		setText("Up"); //$NON-NLS-1$
		setToolTipText(getText());
		setImageDescriptor(IMG_DESCRIPTOR);
		this.conf.addGraphicalViewerContentsListener(this);
		// Starts disabled until the first contents change gives a non-null target.
		setEnabled(false);
	}

	@Override
	public final void graphicalViewerContentsChanged(final Object oldModel,
			final Object newModel) {
		setTargetElement(computeTargetElement(newModel));
	}

	public abstract IMFElement computeTargetElement(final Object model);

	/**
	 * Uses identity comparison, so the enablement changes only when a different element or null
	 * arrives.
	 */
	private void setTargetElement(final IMFElement targetElement) {
		if (this.targetElement == targetElement) {
			return;
		}
		this.targetElement = targetElement;
		setEnabled(this.targetElement != null);
	}

	@Override
	public final void run() {
		perform(targetElement, conf.getGraphEditor().getMultiEditor());
	}

	public static void perform(IMFElement targetElement,
			final MFMultiEditor multiEditor) {
		try {
			Preconditions.checkNotNull(targetElement);
			Preconditions.checkNotNull(multiEditor);
			// Stops silently when the target belongs to a model other than the editor's input.
			if (!multiEditor.getInputModel()
					.equals(targetElement.getRootElement())) {
				return;
			}

			final IContentOutlinePage gridOutlinePage = getLayoutContentOutlinePage(multiEditor);
			if (gridOutlinePage == null) {
				return;
			}

			// The outline page is cast to IAdaptable. A page of any other type raises
			// ClassCastException, which the catch below logs.
			final EditPartViewer outlineViewer = ((IAdaptable) gridOutlinePage)
					.getAdapter(EditPartViewer.class);
			ISelection selection = null;

			if (targetElement instanceof IGridContainer) {
				boolean done = false;
				// A cell inside a grid of type CELL jumps to its grandparent. For example, cell →
				// grid → owning element resolves to the owning element.
				if (targetElement instanceof ICell) {
					final ICell cell = (ICell) targetElement;
					final GridType parentGridType = GridType
							.getParentGridType(cell);
					if (parentGridType == GridType.CELL) {
						targetElement = cell.getParentElement()
								.getParentElement();
						done = true;
					}
				}

				// Any other container is replaced by its single grid.
				if (!done) {
					targetElement = GridHelper
							.getSingleGrid((IGridContainer) targetElement);
				}
			}

			if (targetElement instanceof IGrid) {
				final IGrid grid = (IGrid) targetElement;
				final GridType parentGridType = GridType.getType(grid);
				Object obj;
				// A grid of type CELL is represented in the outline by its core cell, so that cell
				// is the key for the edit-part lookup.
				if (parentGridType == GridType.CELL) {
					obj = GridType.getCoreCell(grid);
				} else {
					obj = grid;
				}

				obj = outlineViewer.getEditPartRegistry().get(obj);
				// If the outline has no edit part for the key, nothing is selected.
				if (obj == null) {
					return;
				}

				final StructuredSelectionWithData selectionWithData = new StructuredSelectionWithData(
						obj);
				// This flag tells the receivers to use the selected grid as the view's input
				// rather than just highlight it.
				selectionWithData.setData(
						"USE_THE_SELECTED_GRID_AS_INPUT", //$NON-NLS-1$
						true);
				selection = selectionWithData;
			} else {
				// Targets that are not grids are selected through the generic helper against the
				// same outline viewer.
				selection = SelectionHelper.createNewSelection(targetElement,
						outlineViewer);
			}

			// The outline is updated first, and then the same selection is passed to the layout
			// viewer editor.
			outlineViewer.setSelection(selection);
			GridViewHelper.updateLayoutViewerEditorSelection(selection,
					multiEditor);
		} catch (final Throwable exception) {
			// Null targets or editors from the preconditions, and any other failure, are logged
			// rather than thrown.
			Logs.logError(exception, exception.getLocalizedMessage(),
					WRUIPlugin.getDefault().getBundle());
		}
	}

	private static IContentOutlinePage getLayoutContentOutlinePage(
			final MFMultiEditor multiEditor) {
		final LayoutViewerEditorPart layoutViewerEditorPart = GridViewHelper
				.retrieveLayoutViewerEditorPart(multiEditor);
		if (layoutViewerEditorPart == null) {
			return null;
		}
		return layoutViewerEditorPart.getContentOutlinePage();
	}

}
