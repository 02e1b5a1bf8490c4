/*
 * Keeps the row-selection handles of a grid root in the handle layer and turns their drag feedback
 * into row selection. Activation rebuilds two SelectionRowHandles per row of the IGrid model, left
 * then right, and deactivation clears the feedback and removes them. While a REQ_RESIZE
 * SelectionRowsRequest is shown as source feedback, each new start/end range is pushed to the
 * RowsSelectionManager, and clearing feedback deselects all rows. getCommand always returns null,
 * so a drag changes only the selection, not the model.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.ui.grid.grsys.views.RowsSelectionManager;

import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;
import org.eclipse.gef.handles.AbstractHandle;

/**
 * An edit policy that handles multiple selection of rows of a
 * {@link GridRootEditPart}, driven by resize requests.
 * <p>
 * 
 */
final class SelectionRowsEditPolicy extends GraphicalEditPolicy {
	final public static String ID = SelectionRowsEditPolicy.class
			.getSimpleName() ;

	public SelectionRowsEditPolicy(RowsSelectionManager rsm) {
		this.fRowsSelectionManager = rsm;
		Preconditions.checkNotNull(rsm);
	}

	@Override
	public void setHost(EditPart host) {
		super.setHost(host);
	}

	@Override
	public void activate() {
		// Handles are created from the host's rows at this moment; rows added later get no handle
		// until the policy is activated again.
		showHandles();
	}

	@Override
	public void deactivate() {
		// Clears the selection through removeFeedback, then takes the handles off the layer.
		removeFeedback();
		removeHandles();
	}

	@Override
	public GridRootEditPart getHost() {
		return (GridRootEditPart) super.getHost();
	}

	private List<AbstractHandle> fHandles;

	private final RowsSelectionManager fRowsSelectionManager;

	private void showHandles() {
		// Removing first keeps repeated activation from adding duplicate handles to the layer.
		removeHandles();
		IFigure handleLayer = getLayer(LayerConstants.HANDLE_LAYER);
		fHandles = createHandles(getHost());

		for (AbstractHandle handle : fHandles) {
			handleLayer.add(handle);
		}
	}

	private void removeHandles() {
		if (fHandles == null) {
			return;
		}
		IFigure handleLayer = getLayer(LayerConstants.HANDLE_LAYER);
		for (AbstractHandle handle : fHandles) {
			handleLayer.remove(handle);
		}
		// Null marks that no handles are installed, making removeHandles a no-op until showHandles
		// runs again.
		fHandles = null;
	}

	static private List<AbstractHandle> createHandles(GridRootEditPart host) {
		List<AbstractHandle> handles = Lists.newArrayList();
		// A host whose model is not an IGrid gets no handles.
		if ( !(host.getModel() instanceof IGrid)) return handles;
		IGrid grid = (IGrid) host.getModel() ;
		int index = 0;
		List<IRow> rowlist = grid.getRowList();
		int rowsCount = rowlist.size();
		// Each row gets a left and a right handle with the same index, so three rows give six
		// handles with indices 0, 0, 1, 1, 2, 2.
		for (IRow row : rowlist) {
			SelectionRowHandle rowHandle = new SelectionRowHandle(
					host, row, index, rowsCount, true);
			handles.add(rowHandle);
			rowHandle = new SelectionRowHandle(
					host, row, index, rowsCount, false);
			handles.add(rowHandle);
			index++;
		}
		return handles;
	}

	/**
	 * Erasing does nothing, so the selection stays after the drag ends; feedback is cleared only
	 * by deactivate.
	 */
	public void eraseSourceFeedback(Request request) {
	}

	private void removeFeedback() {
		if (feedback == null) {
			return;
		}
		feedback.dispose();
		feedback = null;
		// Passing null makes feedbackChanged deselect every row.
		feedbackChanged(feedback);
	}

	public void showSourceFeedback(Request request) {
		Object requestType = request.getType();
		if (RequestConstants.REQ_RESIZE.equals(requestType)
				&& request instanceof SelectionRowsRequest) {
			showFeedback((SelectionRowsRequest) request);
		}
	}

	private void showFeedback(SelectionRowsRequest request) {
		EditPolicyUtility.stopDrawToolTipHelper();
		getFeedback(request);
	}

	private SelectionRowsFeedback feedback;

	private SelectionRowsFeedback getFeedback(SelectionRowsRequest request) {
		SelectionRowsFeedback newFeedback = new SelectionRowsFeedback(request);
		// An equal range keeps the existing feedback, so the selection manager is called only when
		// the dragged range changes.
		if (feedback != null && feedback.equals(newFeedback)) {
			return feedback;
		}
		feedback = newFeedback;
		feedbackChanged(feedback);
		return feedback;
	}

	private void feedbackChanged(SelectionRowsFeedback feedbackValue) {
		if (feedbackValue != null) {
			fRowsSelectionManager.selectRows(feedbackValue.startingRowIndex,
					feedbackValue.endingRowIndex);
		} else {
			fRowsSelectionManager.deselectAll();
		}
	}

	/**
	 * Only REQ_RESIZE is understood; other request types are ignored by this policy.
	 */
	public boolean understandsRequest(org.eclipse.gef.Request request) {
		Object requestType = request.getType();
		if (RequestConstants.REQ_RESIZE.equals(requestType)) {
			return true;
		}
		return false;
	}

	public Command getCommand(Request request) {
		return null ;
	}
}
