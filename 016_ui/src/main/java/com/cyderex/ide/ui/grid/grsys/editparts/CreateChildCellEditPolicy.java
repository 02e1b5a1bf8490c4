/*
 * Shows selection and resize handles around a selected grid cell and turns resize drags into
 * resize commands. Activation registers a listener on the viewer. Each viewer selection change
 * rebuilds the handles, while a selected-state change of the host scrolls it into view and shows
 * both kinds. Resize feedback is kept in one field between showSourceFeedback and
 * eraseSourceFeedback. getCommand only yields a command while that feedback exists without error,
 * so feedback must be shown for a request before its command is asked for.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.ide.core.grid.Grid;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.commands.ResizeCommand;

import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ScrollPane;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartListener;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.IScrollableEditPart;
import org.eclipse.gef.handles.AbstractHandle;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;

final class CreateChildCellEditPolicy extends AbstractGridItemEditPolicy {

	/**
	 * Joins an edit part listener and a viewer selection listener in one type, so a single object
	 * can receive both kinds of event.
	 */
	private static abstract class _SelectionListener extends
			EditPartListener.Stub implements ISelectionChangedListener {
		public abstract void selectedStateChanged(EditPart part);
	}

	/**
	 * Routes selected-state changes to setSelectedState and viewer selection changes to
	 * viewerSelectionChanged.
	 */
	private final _SelectionListener selectionListener = new _SelectionListener() {
		@Override
		public void selectedStateChanged(EditPart part) {
			setSelectedState(part.getSelected());
		}

		public void selectionChanged(SelectionChangedEvent event) {
			viewerSelectionChanged();
		}
	};

	/**
	 * Last selected value applied by setSelectedState; -1 matches no selected value, so the first
	 * call always takes effect.
	 */
	private int state = -1;

	/**
	 * Handles currently on the handle layer, or null when none; removeHandles resets both lists to
	 * null.
	 */
	private List<AbstractHandle> selectionHandles;

	private List<AbstractHandle> resizeHandles;
	/**
	 * Feedback for the resize drag in progress, or null; getResizeCommand needs it to be present.
	 */
	private ResizeCellsFeedback resizeCellsFeedback;

	public CreateChildCellEditPolicy() {
	}

	@Override
	public final SelectableGraphicalEditPart getHost() {
		return (SelectableGraphicalEditPart) super.getHost();
	}

	@Override
	public EditPart getTargetEditPart(Request request) {
		Object requestType = request.getType();
		// Only selection requests are targeted at the host; for any other request type this policy
		// names no target.
		if (REQ_SELECTION.equals(requestType)) {
			return getHost();
		} else {
			return null;
		}
	}

	@Override
	public void activate() {
		super.activate();
		addSelectionListener();
		// Syncs the handles with the selection already present at activation, since the listener
		// only sees later changes.
		viewerSelectionChanged();
	}

	private void addSelectionListener() {
		getHost().getViewer().addSelectionChangedListener(selectionListener);
	}

	@Override
	public void deactivate() {
		removeResizeCellsFeedback();
		// The listener goes before the handles are cleared, so no late event can add handles back
		// afterwards.
		removeSelectionListener();
		removeAllHandles();
		super.deactivate();
	}

	private void removeResizeCellsFeedback() {
		if (resizeCellsFeedback == null) {
			return;
		}

		removeFeedback(resizeCellsFeedback.getFigure());
		resizeCellsFeedback.dispose();
		resizeCellsFeedback = null;
	}

	private void removeSelectionListener() {
		getHost().getViewer().removeSelectionChangedListener(selectionListener);
	}

	private void setSelectedState(int type) {
		// Repeated notifications with the same value do nothing, so the handles are not rebuilt.
		if (state == type) {
			return;
		}

		state = type;
		// Both primary and secondary selection show handles; any other value removes them.
		if (type == EditPart.SELECTED_PRIMARY || type == EditPart.SELECTED) {
			EditPart parent = getHost().getParent();
			if (parent instanceof IScrollableEditPart) {
				// ensure that handles are visible
				reveal(getHost(), (IScrollableEditPart) parent);
			}

			showAllHandles();
		} else {
			removeAllHandles();
		}
	}

	private void viewerSelectionChanged() {
		// Handles are always cleared first, so a deselected host, an unreadable selection or a
		// failure below leaves none showing.
		removeAllHandles();

		IStructuredSelection selection = null;
		try {
			selection = Selections.toStructuredSelection(getHost().getViewer()
					.getSelection());
		} catch (Throwable exception) {
			// A failure to read the selection is logged and treated like no selection.
			Logs.logError(exception, exception.getLocalizedMessage(),
					WRUIPlugin.getDefault().getBundle());
		}

		if (selection == null) {
			return;
		}

		int selectionType = getHost().getSelected();
		boolean isSelected = selectionType == SelectableGraphicalEditPart.SELECTED_PRIMARY
				|| selectionType == SelectableGraphicalEditPart.SELECTED;
		if (!isSelected) {
			return;
		}

		addSelectionHandles();
		// Resize handles appear only when exactly one element is selected; with several selected,
		// the host gets selection handles only.
		if (selection.size() == 1) {
			addResizeHandles();
		}
	}

	/**
	 * Scrolls the parent's viewport so that the bottom of the host figure is
	 * aligned with the bottom of the visible area.
	 */
	private static void reveal(GraphicalEditPart host, IScrollableEditPart parent) {
		ScrollPane scrollPane = parent.getScrollableFigure().getScrollPane();
		IFigure hostFigure = host.getFigure();
		Rectangle scrollPaneBounds = scrollPane.getBounds().getCopy();
		Rectangle hostFigureBounds = hostFigure.getBounds().getCopy();
		Viewport viewport = scrollPane.getViewport();
		Point loc = viewport.getViewLocation().getCopy();
		int viewHeight = scrollPaneBounds.height;
		int elemHeight = hostFigureBounds.height;
		int elemY = hostFigureBounds.y;
		// Example: a view height of 400 and a 50-high figure at y 600 give margin 350 and view y
		// 250. The view then covers 250 to 650 and ends at the figure's bottom. A figure taller
		// than the view gives a negative margin, and its top scrolls out of sight.
		int margin = viewHeight - elemHeight;
		loc.y = elemY - margin;
		viewport.setViewLocation(loc);
	}

	private static List<AbstractHandle> createSelectionHandles(
			AbstractCellEditPart<?> cellEditPart,
			SelectableGraphicalEditPart host) {
		List<AbstractHandle> handles = Lists.newArrayList();
		Dimension corner = host.getCornerDimension();
		// Non-corner handles are always added; corner handles only when the host reports a corner
		// dimension.
		for (int pos : ResizeCellHandle.NO_CORNER_POSITIONS) {
			handles.add(new SelectionHandle(host, pos, corner));
		}
		if (corner != null) {
			for (int pos : ResizeCellHandle.CORNER_POSITIONS) {
				handles.add(new SelectionHandle(host, pos, corner));
			}
		}
		return handles;
	}

	private static List<AbstractHandle> createResizeHandles(
			AbstractCellEditPart<?> cellEditPart,
			SelectableGraphicalEditPart host) {
		List<AbstractHandle> handles = Lists.newArrayList();

		// Containers of this kind get no resize handles.
		if (cellEditPart instanceof ContainerStandardEditPart) {
			return Collections.emptyList();
		}

		GridCell gridCell = cellEditPart.getMyGridCell();
		Grid grid = gridCell.parentGrid;
		// Builds a bit mask of the sides the cell can grow toward: west and north need a column or
		// row before the cell, east and south need room after its span. Example: column 0 with
		// span 2 in 3 columns gives EAST but not WEST; row 1 with span 1 in 2 rows gives NORTH but
		// not SOUTH.
		int availablePositions = 0;
		if (gridCell.columnIndex > 0) {
			availablePositions |= PositionConstants.WEST;
		}
		if (gridCell.rowIndex > 0) {
			availablePositions |= PositionConstants.NORTH;
		}
		if (gridCell.columnIndex + gridCell.columnSpan < grid.columnCount) {
			availablePositions |= PositionConstants.EAST;
		}
		if (gridCell.rowIndex + gridCell.rowSpan < grid.rowCount) {
			availablePositions |= PositionConstants.SOUTH;
		}
		// A handle is made for every non-corner position, flagged by whether its bit is in the
		// mask, so blocked sides still get a handle.
		for (int pos : ResizeCellHandle.NO_CORNER_POSITIONS) {
			handles.add(new ResizeCellHandle(cellEditPart, pos,
					(availablePositions & pos) != 0));
		}

		return handles;
	}

	private void showAllHandles() {
		removeAllHandles();
		addSelectionHandles();
		addResizeHandles();
	}

	private void addSelectionHandles() {
		try {
			// If creating or adding fails, the error is logged and the field keeps its previous
			// value.
			selectionHandles = addHandles(
					createSelectionHandles(getCellEditPart(), getHost()),
					getLayer(LayerConstants.HANDLE_LAYER));
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
	}

	private void addResizeHandles() {
		try {
			resizeHandles = addHandles(
					createResizeHandles(getCellEditPart(), getHost()),
					getLayer(LayerConstants.HANDLE_LAYER));
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
	}

	private static List<AbstractHandle> addHandles(
			List<AbstractHandle> handles, IFigure handleLayer) {
		try {
			// A missing handle layer throws here and is logged; the list is returned either way,
			// and a null list passes through unchanged.
			Preconditions.checkNotNull(handleLayer);
			if (handles != null) {
				for (AbstractHandle handle : handles) {
					handleLayer.add(handle);
				}

				return handles;
			}
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(),
					WRUIPlugin.getDefault().getBundle());
		}

		return handles;
	}

	private void removeAllHandles() {
		removeSelectionHandles();
		removeResizeHandles();
	}

	private void removeSelectionHandles() {
		try {
			selectionHandles = removeHandles(selectionHandles,
					getLayer(LayerConstants.HANDLE_LAYER));
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
	}

	private void removeResizeHandles() {
		try {
			resizeHandles = removeHandles(resizeHandles,
					getLayer(LayerConstants.HANDLE_LAYER));
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
	}

	private static List<AbstractHandle> removeHandles(
			List<AbstractHandle> handles, IFigure handleLayer) {
		try {
			// Returns null on every path, so callers' fields are cleared even after a logged
			// failure, and a second removal does nothing.
			Preconditions.checkNotNull(handleLayer);
			if (handles != null) {
				for (AbstractHandle handle : handles) {
					handleLayer.remove(handle);
				}

				return null;
			}
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(),
					WRUIPlugin.getDefault().getBundle());
		}

		return null;
	}

	public void eraseSourceFeedback(Request request) {
		Object requestType = request.getType();
		if (REQ_RESIZE.equals(requestType)) {
			eraseChangeBoundsFeedback((ChangeBoundsRequest) request);
		}
	}

	private void eraseChangeBoundsFeedback(ChangeBoundsRequest request) {
		removeResizeCellsFeedback();
	}

	public void showSourceFeedback(Request request) {
		Object requestType = request.getType();
		if (REQ_RESIZE.equals(requestType)) {
			// Resize requests of any other class get no feedback.
			if (request instanceof ResizeCellsRequest) {
				showResizeCellsFeedback((ResizeCellsRequest) request);
			}
		}
	}

	private void showResizeCellsFeedback(ResizeCellsRequest request) {
		EditPolicyUtility.stopDrawToolTipHelper();
		ResizeCellsFeedback rrCellFeedback = getResizeCellsFeedback(request);
		rrCellFeedback.getFigure().repaint();
	}

	private ResizeCellsFeedback getResizeCellsFeedback(ResizeCellsRequest request) {
		// A candidate is built from each request and compared with the current feedback. When they
		// are equal, the existing figure is kept, so repeated events for the same resize don't
		// rebuild it.
		ResizeCellsFeedback newResizeCellsFeedback = new ResizeCellsFeedback(
				request);
		if (resizeCellsFeedback != null
				&& resizeCellsFeedback.equals(newResizeCellsFeedback)) {
			return resizeCellsFeedback;
		}

		removeResizeCellsFeedback();
		Preconditions.checkState(resizeCellsFeedback == null);

		resizeCellsFeedback = newResizeCellsFeedback;
		// The new figure is created to the feedback layer's current bounds.
		addFeedback(resizeCellsFeedback.createFigure(getFeedbackLayer()
				.getBounds().getCopy()));
		return resizeCellsFeedback;
	}

	public boolean understandsRequest(Request request) {
		Object requestType = request.getType();
		if (REQ_RESIZE.equals(requestType)) {
			return true;
		}

		// Move is accepted here, but getCommand builds nothing for it and returns null.
		if (REQ_MOVE.equals(requestType)) {
			return true;
		}

		return false;
	}

	public Command getCommand(Request request) {
		Object requestType = request.getType();
		ResizeCommand resizeCommand = null;
		// Any failure while building the command is logged and yields null, so the drag has no
		// command.
		try {
			if (REQ_RESIZE.equals(requestType)) {
				if (request instanceof ResizeCellsRequest) {
					resizeCommand = getResizeCommand((ResizeCellsRequest) request);
				}
			}
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(),
					WRUIPlugin.getDefault().getBundle());
		}

		return resizeCommand;
	}

	private ResizeCommand getResizeCommand(ResizeCellsRequest request) {
		// No command is made without feedback, or when the feedback recorded an error, so this
		// relies on showSourceFeedback having run for the same resize.
		if (resizeCellsFeedback == null || resizeCellsFeedback.hasError) {
			return null;
		}

		ICell cell = getCellEditPart().getModelCell();
		return new ResizeCommand(cell, request.getResizingCellInsetsSet(),
				request.getSplitCellsSet());
	}
}
