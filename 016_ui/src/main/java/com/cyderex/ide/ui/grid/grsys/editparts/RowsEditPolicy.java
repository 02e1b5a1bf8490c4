/*
 * Lets the user add or remove rows of a grid by dragging handles on the grid root edit part. On
 * activation it puts row handles on the handle layer. While a resize request of the
 * ResizeRowRequest kind is shown, it keeps one feedback figure on the feedback layer. getCommand
 * then turns the request's insets into a row removal or insertion command. The feedback object is
 * shared state: a command is built only while feedback exists and reports no error, so
 * showSourceFeedback must come before getCommand.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.core.grid.Grid;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.commands.InsertRowsCommand;
import com.cyderex.ide.ui.grid.grsys.commands.RemoveRowsCommand;

import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;
import org.eclipse.gef.handles.AbstractHandle;
import org.eclipse.gef.requests.ChangeBoundsRequest;

final class RowsEditPolicy extends GraphicalEditPolicy {

	public static final String ID = RowsEditPolicy.class.getSimpleName();
	/**
	 * Handles now on the handle layer, or null when none are shown, so removeHandles can safely
	 * run more than once.
	 */
	private List<AbstractHandle> fHandles;
	/**
	 * Feedback for the resize in progress. It is reused across repeated showSourceFeedback calls
	 * and checked by getResizeRowCommand before any command is built.
	 */
	private ResizeCellsFeedback resizeCellsFeedback;

	/**
	 * @see GraphicalEditPolicy#setHost(EditPart)
	 */
	public void setHost(EditPart host) {
		super.setHost(host);
	}

	/**
	 * @see EditPolicy#activate()
	 */
	public void activate() {
		showHandles();
	}

	/**
	 * @see EditPolicy#deactivate()
	 */
	public void deactivate() {
		// Feedback goes first so a drag cut short by deactivation leaves no figure behind; then
		// the handles come off the layer.
		removeResizeCellsFeedback();
		removeHandles();
	}

	@Override
	public GridRootEditPart getHost() {
		return (GridRootEditPart) super.getHost();
	}

	private void showHandles() {
		// Clearing any earlier set first keeps a second activation from leaving duplicate handles
		// on the layer.
		removeHandles();
		IFigure layer = getLayer(LayerConstants.HANDLE_LAYER);
		fHandles = createHandles(getHost());
		for (AbstractHandle handle : fHandles) {
			layer.add(handle);
		}
	}

	private void removeHandles() {
		if (fHandles == null) {
			return;
		}
		IFigure layer = getLayer(LayerConstants.HANDLE_LAYER);
		for (AbstractHandle handle : fHandles) {
			layer.remove(handle);
		}
		fHandles = null;
	}

	/**
	 * Builds two handles per row plus two more for the first row, so three rows give eight
	 * handles. A host whose model is not an IGrid, or a grid with no rows, gets an empty list.
	 */
	private static List<AbstractHandle> createHandles(GridRootEditPart host) {
		List<AbstractHandle> handles = Lists.newArrayList();
		if (host.getModel() instanceof IGrid) {
			IGrid grid = (IGrid) host.getModel();
			int r = 0;
			for (IRow row : grid.getRowList()) {
				if (r == 0) {
					handles.add(new RowHandle(host, row, r, true, true));
					handles.add(new RowHandle(host, row, r, true, false));
				}
				handles.add(new RowHandle(host, row, r, false, true));
				handles.add(new RowHandle(host, row, r, false, false));
				r++;
			}
			return handles;
		}
		return handles;
	}

	/**
	 * @see EditPolicy#eraseSourceFeedback(Request)
	 */
	public void eraseSourceFeedback(Request request) {
		Object requestType = request.getType();
		if (RequestConstants.REQ_RESIZE.equals(requestType)) {
			eraseChangeBoundsFeedback((ChangeBoundsRequest) request);
		}
	}

	private void eraseChangeBoundsFeedback(ChangeBoundsRequest request) {
		removeResizeCellsFeedback();
	}

	private void removeResizeCellsFeedback() {
		if (resizeCellsFeedback == null) {
			return;
		}
		removeFeedback(resizeCellsFeedback.getFigure());
		resizeCellsFeedback.dispose();
		resizeCellsFeedback = null;
	}

	/**
	 * @see EditPolicy#showSourceFeedback(Request)
	 */
	public void showSourceFeedback(Request request) {
		Object requestType = request.getType();
		// Only a ResizeRowRequest carries the row and grid data the feedback needs; any other
		// resize request shows nothing.
		if (RequestConstants.REQ_RESIZE.equals(requestType) && request instanceof ResizeRowRequest) {
			showResizeCellsFeedback((ResizeRowRequest) request);
		}
	}

	private void showResizeCellsFeedback(ResizeRowRequest request) {
		EditPolicyUtility.stopDrawToolTipHelper(); // stop drawToolTip if any
		ResizeCellsFeedback resizeRowFeedback = getResizeCellsFeedback(request);
		resizeRowFeedback.getFigure().repaint();
	}

	/**
	 * Returns the current feedback when equals matches it against one built from this request, so
	 * an unchanged drag does not rebuild the figure. Otherwise the old figure is removed, and a
	 * new one sized to a copy of the feedback layer bounds is added.
	 */
	private ResizeCellsFeedback getResizeCellsFeedback(ResizeRowRequest request) {
		ResizeCellsFeedback newResizeCellsFeedback = new ResizeCellsFeedback(request) {

			@Override
			ResizeCellsFeedbackFigure doCreateFigure(ResizeCellsFeedback resizeCellsFeedback) {
				return new ResizeRowFeedbackFigure(resizeCellsFeedback);
			}
		};
		if (resizeCellsFeedback != null && resizeCellsFeedback.equals(newResizeCellsFeedback)) {
			return resizeCellsFeedback;
		}
		removeResizeCellsFeedback();
		Preconditions.checkState(resizeCellsFeedback == null);
		resizeCellsFeedback = newResizeCellsFeedback;
		addFeedback(resizeCellsFeedback.createFigure(getFeedbackLayer().getBounds().getCopy()));
		return resizeCellsFeedback;
	}

	/**
	 * @see EditPolicy#understandsRequest(Request)
	 */
	public boolean understandsRequest(Request request) {
		Object requestType = request.getType();
		// Any resize request is accepted here, although getCommand and showSourceFeedback act only
		// on a ResizeRowRequest.
		if (RequestConstants.REQ_RESIZE.equals(requestType)) {
			return true;
		}
		return false;
	}

	/**
	 * @see EditPolicy#getCommand(Request)
	 */
	public Command getCommand(Request request) {
		Object requestType = request.getType();
		Command resizeCommand = null;
		// A failure while building the command is logged, and the method then answers null,
		// leaving the request without a command.
		try {
			if (RequestConstants.REQ_RESIZE.equals(requestType) && request instanceof ResizeRowRequest) {
				resizeCommand = getResizeRowCommand((ResizeRowRequest) request);
			}
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
		return resizeCommand;
	}

	private Command getResizeRowCommand(ResizeRowRequest request) {
		// No command is built without live, error-free feedback, so a drop acts only on what the
		// feedback last showed.
		if (resizeCellsFeedback == null || resizeCellsFeedback.hasError) {
			return null;
		}
		Insets insets = request.getInsets();
		if (insets == null || insets.isEmpty()) {
			return null;
		}
		RowHandle.RowHandleData rowHandleData = request.rowHandleData;
		Grid myGrid = request.myGrid;
		// Top is tested first, so when both insets are positive only a removal is built. Example:
		// handle index 3 with top 2 gives a RemoveRowsCommand for 2 rows starting at index 4.
		if (insets.top > 0) {
			// then it could be a remove-rows request
			int startingRowIndex = rowHandleData.index + 1;
			return new RemoveRowsCommand(myGrid, insets.top, startingRowIndex);
		} else if (insets.bottom > 0) {
			// then it could be a add-rows request
			int startingRowIndex = rowHandleData.beforeFlag ? rowHandleData.index - 1 : rowHandleData.index;
			// With beforeFlag set, the start moves one row back: index 3 with bottom 2 inserts 2
			// rows at 2, and without the flag at 3.
			return new InsertRowsCommand(myGrid, insets.bottom, startingRowIndex);
		} else {
			return null;
		}
	}
}
