/*
 * Chooses which placing feedback to draw for a drop position over a grid cell. A
 * PlacingGrabbingFeedback is built first, and its computed placing zone, the target edit part type
 * and the moved parts decide whether it is returned or replaced by a sort, grid-placement or
 * non-grabbing feedback. PlacingEditPolicy calls get from its showFeedback.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.commands.CommandCreationResult;

import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.requests.ChangeBoundsRequest;

final class PlacingFeedbackFactory
{
	private PlacingFeedbackFactory()
	{
	}
	/**
	 * The checks run in a fixed order and earlier ones win: out of view, row zones, standard
	 * container target, grabbing, grid container target, then moved content of a standard
	 * container. Any thrown failure is logged as a warning and null is returned, which leaves the
	 * feedback already shown by the policy unchanged.
	 */
	public static final IPlacingFeedback get(PlacingEditPolicy.PlacingLocationInfo placingLocationInfo, AbstractCellEditPart<?> host, IFigure feedbackLayer, AbstractCellEditPart<?> targetCellEditPart)
	{
		try
		{
			Preconditions.checkNotNull(placingLocationInfo);
			Preconditions.checkNotNull(host);
			Preconditions.checkNotNull(feedbackLayer);

			PlacingGrabbingFeedback placingGrabbingFeedback = new PlacingGrabbingFeedback(host, placingLocationInfo, feedbackLayer, targetCellEditPart);
			
			if (placingGrabbingFeedback.placingZone == PlacingZone.OUT_OF_VIEW)
			{
				// out of view: hide the feedback
				placingGrabbingFeedback.setCommandCreationResult(CommandCreationResult.DEFAULT_HIDE_FEEDBACK);
				return placingGrabbingFeedback;
			}
			
			if (placingGrabbingFeedback.placingZone == PlacingZone.DOWN_ROW || placingGrabbingFeedback.placingZone == PlacingZone.UP_ROW)
			{
				// row zones are handled by the grabbing feedback
				return placingGrabbingFeedback;
			}
			
			if (targetCellEditPart instanceof ContainerStandardEditPart)
			{
				// target is a standard container not being moved itself: sort its contents
				boolean test = true;
				// test stays true unless the target container is itself among the moved parts; in
				// that case the sort feedback is skipped and the later checks decide instead.
				if (placingLocationInfo.request  instanceof ChangeBoundsRequest)
				{
					ChangeBoundsRequest changeBoundsRequest = (ChangeBoundsRequest) placingLocationInfo.request;
					List<?> editParts = changeBoundsRequest.getEditParts();
					if (editParts != null && editParts.contains(targetCellEditPart))
					{
						test = false;
					}
				}
				if (test)
				{
					return new SortContainerContentsFeedback(host, placingLocationInfo, feedbackLayer, targetCellEditPart);
				}
			}
			
			if (placingLocationInfo.isGrabbing)
			{
				return placingGrabbingFeedback;
			}
			else if (targetCellEditPart instanceof ContainerWithGridEditPart)
			{
				// move feedback
				return new PlaceIntoGridContainerFeedback(host, placingLocationInfo, feedbackLayer, targetCellEditPart);
			}
			else
			{
				// Reached only for non-grabbing requests; the cast expects a ChangeBoundsRequest,
				// and any other request type throws here and is handled by the catch below.
				ChangeBoundsRequest changeBoundsRequest = (ChangeBoundsRequest) placingLocationInfo.request;
				for (GraphicalEditPart editPart : (List<GraphicalEditPart>)(changeBoundsRequest.getEditParts()))
				{
					if (editPart instanceof AbstractCellContentEditPart && editPart.getParent() instanceof ContainerStandardEditPart)
					{
						// contents of a standard container use the grabbing feedback
						return placingGrabbingFeedback;
					}
				}
				// move feedback if target is not a ContainerWithGrid
				return new PlacingNoGrabbingFeedback(host, placingLocationInfo, feedbackLayer, targetCellEditPart);
			}
		}
		catch (Throwable thr)
		{
			Logs.logWarning(thr, thr.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			return null;
		}
	}
}
