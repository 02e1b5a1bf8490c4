/*
 * Decides whether a grid cell accepts a drag, and draws and clears the drop feedback for it. Only
 * GridTransferRequest and ChangeBoundsRequest of type create, clone, add or move are handled, and
 * moves that carry a ContainerStandardEditPart are refused. showTargetFeedback turns the request
 * into a PlacingLocationInfo, asks PlacingFeedbackFactory for a feedback object and keeps it in
 * placingFeedback. getCommand then reads the command chosen by that feedback, so feedback must be
 * shown before the command reflects the drop position. eraseTargetFeedback removes the figure and
 * clears the field.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.dnd.GridTransferRequest;
import com.cyderex.ide.ui.grid.grsys.commands.CommandCreationResult;

import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.jface.viewers.StructuredSelection;

final class PlacingEditPolicy extends GraphicalEditPolicy
{
	/**
	 * Feedback currently drawn on the feedback layer, or null when none is shown; it is set only
	 * through showFeedback and cleared by hideFeedback.
	 */
	private IPlacingFeedback placingFeedback;

	@Override
	public void setHost(final EditPart diagramEditPart)
	{
		super.setHost(diagramEditPart);
	}

	@Override
	public AbstractCellEditPart<?> getHost()
	{
		return (AbstractCellEditPart<?>) super.getHost();
	}

	/**
	 * A request is understood only when it is one of the two transfer types and its type is
	 * create, clone, add or move, with no ContainerStandardEditPart among the moved parts; for
	 * example a REQ_MOVE ChangeBoundsRequest carrying such a part yields false.
	 */
	private static boolean computeUnderstandsRequest(Request request)
	{
		if (!(
				(request instanceof GridTransferRequest)
			||
				(request instanceof ChangeBoundsRequest)))
		{
			return false;
		}
		if (!(isMovingGrabbing(request) || isMovingNoGrabbing(request)))
		{
			return false;
		}
		return true;
	}

	/**
	 * Add and move requests count as non-grabbing; they are rejected when any moved part is a
	 * ContainerStandardEditPart.
	 */
	private static boolean isMovingNoGrabbing(Request request)
	{
		Object requestType = request.getType();
		if (
			!(
				(RequestConstants.REQ_ADD.equals(requestType))
					||
				(RequestConstants.REQ_MOVE.equals(requestType))))
		{
			return false;
		}
		if (hasNoContainerStandardEditPart(request))
		{
			return false;
		}
		return true;
	}

	/**
	 * Create and clone requests count as grabbing; the same container check applies, although a
	 * CreateRequest always passes it.
	 */
	private static boolean isMovingGrabbing(Request request)
	{
		Object requestType = request.getType();
		if (
			!(
				(RequestConstants.REQ_CREATE.equals(requestType))
					||
				(RequestConstants.REQ_CLONE.equals(requestType))))
		{
			return false;
		}
		if (hasNoContainerStandardEditPart(request))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Returns true only when a GroupRequest lists at least one ContainerStandardEditPart; a null
	 * or empty part list gives false, and any other request type also gives false after a logged
	 * warning.
	 */
	private static boolean hasNoContainerStandardEditPart(Request request)
	{
		if (request instanceof CreateRequest)
		{
			// single new element, no edit parts yet
			return false;
		}
		if (request instanceof GroupRequest)
		{
			List<?> editParts = ((GroupRequest)request).getEditParts();
			if (editParts == null || editParts.isEmpty())
			{
				return false;
			}
			for (Object object : editParts)
			{
				if (object instanceof ContainerStandardEditPart)
				{
					// container standard can't be dropped on other container standards
					return true;
				}
			}
		}
		else
		{
			Logs.logWarning("Unexpceted request " + request, WRUIPlugin.getDefault().getBundle());
		}
		return false;
	}

	public boolean understandsRequest(Request request)
	{
		return computeUnderstandsRequest(request);
	}

	/**
	 * Without a shown feedback the default show-feedback result is used; when a feedback is
	 * available, the result type is handed back to it. Any failure is logged and gives null.
	 */
	public Command getCommand(Request request)
	{
		if (!computeUnderstandsRequest(request))
		{
			return null;
		}
		try
		{
			CommandCreationResult commandCreationResult = (placingFeedback!= null)?placingFeedback.getCommandCreationResult():null;
			if (commandCreationResult == null)
			{
				commandCreationResult = CommandCreationResult.DEFAULT_SHOW_FEEDBACK;
			}
			Command cmd = commandCreationResult.command;
			if (placingFeedback != null && placingFeedback.isAvailable())
			{
				placingFeedback.setCommandCreationResultType(commandCreationResult.type);
			}
			return cmd;
		}
		catch (Throwable thr)
		{
			Logs.logError(thr, thr.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			return null;
		}
	}

	@Override
	public AbstractCellEditPart<?> getTargetEditPart(Request request)
	{
		if (!computeUnderstandsRequest(request))
		{
			return null;
		}
		return getHost();
	}

	@Override
	public void eraseTargetFeedback(Request request)
	{
		hideFeedback();
	}

	private void hideFeedback()
	{
		if (placingFeedback != null && placingFeedback.getFigure() != null)
		{
			removeFeedback(placingFeedback.getFigure());
		}
		setPlacingFeedback(null);
	}

	private void setPlacingFeedback(IPlacingFeedback newPlacingFeedback)
	{
		this.placingFeedback = newPlacingFeedback;
	}

	@Override
	public void showTargetFeedback(Request request)
	{
		// Null means the request is not understood, or it is a grid transfer without exactly one
		// selected element; nothing is drawn then.
		PlacingLocationInfo placingLocationInfo = getLocation(request);
		if (placingLocationInfo == null)
		{
			return;
		}
		if (request instanceof ChangeBoundsRequest)
		{
			List<?> editParts = ((ChangeBoundsRequest)request).getEditParts();
			if (editParts == null || editParts.isEmpty())
			{
				return;
			}
		}
		EditPolicyUtility.stopDrawToolTipHelper();
		showFeedback(placingLocationInfo);
		getFeedbackLayer().repaint();
	}

	/**
	 * Replaces the shown feedback only when the factory yields one for a different placing zone,
	 * so moving the pointer within one zone keeps the existing figure and command result.
	 */
	private void showFeedback(PlacingLocationInfo placingLocationInfo)
	{
		AbstractCellEditPart<?> targetCellEditPart = getTargetEditPart(placingLocationInfo.request);
		if (targetCellEditPart == null)
		{
			return;
		}
		IPlacingFeedback newPlacingFeedback = PlacingFeedbackFactory.get(placingLocationInfo, getHost(), getFeedbackLayer(), targetCellEditPart);
		if (newPlacingFeedback == null)
		{
			return;
		}
		if (placingFeedback !=null && placingFeedback.hasSamePlacingZone(newPlacingFeedback))
		{
			// nothing to do
			return;
		}
		// hideFeedback clears the field, which the following precondition relies on; a new
		// feedback that reports itself unavailable is dropped again and no figure is added.
		hideFeedback();
		Preconditions.checkArgument(placingFeedback == null);
		setPlacingFeedback(newPlacingFeedback);
		if (!placingFeedback.isAvailable())
		{
			setPlacingFeedback(null);
		}
		else
		{
			Preconditions.checkNotNull(placingFeedback.getFigure());
			addFeedback(placingFeedback.getFigure());
		}
	}

	/**
	 * Builds the location info for an understood request: a grid transfer carries its single
	 * selected element as pool node, while a bounds change carries none.
	 */
	static final PlacingLocationInfo getLocation(Request request)
	{
		if (!computeUnderstandsRequest(request))
		{
			return null;
		}
		boolean isGrabbing = isMovingGrabbing(request);
		if (request instanceof GridTransferRequest)
		{
			GridTransferRequest gridTransferRequest = (GridTransferRequest) request;
			StructuredSelection selection = (StructuredSelection) gridTransferRequest.getSelection();
			if (selection != null && selection.size() == 1)
			{
				Object poolNode = selection.getFirstElement();
				if (poolNode != null)
				{
					// The constructor requires grabbing when a pool node is given, so a grid
					// transfer of type add or move with one selected element fails its
					// precondition here.
					return new PlacingLocationInfo(request, gridTransferRequest.getLocation(), isGrabbing, poolNode);
				}
			}
		}
		else if (request instanceof ChangeBoundsRequest)
		{
			ChangeBoundsRequest changeBoundsRequest = (ChangeBoundsRequest)request;
			return new PlacingLocationInfo(request, changeBoundsRequest.getLocation(), isGrabbing, null);
		}
		else
		{
			throw new IllegalStateException("Unexpected request: "+request);
		}
		return null;
	}
	
	/**
	 * Immutable description of one drop position: the location, whether the request is grabbing,
	 * the originating request, and for grid transfers the dragged pool node.
	 */
	static final class PlacingLocationInfo
	{
		public final Point location;
		public final Object poolNode;
		public final boolean isGrabbing;
		public final Request request;
		
		/**
		 * Cached text of toString, computed on the first call.
		 */
		private String asString;
		
		private PlacingLocationInfo(Request request, Point location, boolean isGrabbing, Object poolNode)
		{
			this.location = location;
			Preconditions.checkNotNull(location);
			this.request = request;
			Preconditions.checkNotNull(request);
			this.poolNode = poolNode;
			this.isGrabbing = isGrabbing;
			if (poolNode != null)
			{
				Preconditions.checkArgument(isGrabbing);
			}
		}
		
		private String computeAsString()
		{
			if (poolNode != null)
			{
				return this.getClass().getSimpleName() + " @"+ location +" a pool node "+poolNode+ " caused by "+request;
			}
			else
			{
				return this.getClass().getSimpleName() + " @"+ location +" selected nodes "+((isGrabbing)?" grabbing ":"")+ "caused by "+request;
			}
		}
		
		@Override
		public String toString()
		{
			if (asString == null)
			{
				asString = computeAsString();
			}
			if (asString == null)
			{
				asString = super.toString();
			}
			return asString;
		}
	}
}
