/*
 * Finds where a new boundary element should sit on a container. The command's snapped drop
 * location is matched against the container figure's boundary-element positions, inside the
 * figure's bounds without margin. The private constructor keeps this static utility from being
 * instantiated.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.gef.EditParts;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.ide.model.IBoundaryElementsContainer;
import com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions;
import com.cyderex.ide.ui.figures.IBoundaryElementsContainerFigure;

import javax.annotation.Nonnull;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;

public final class AddBoundaryElementCommandHelper {

	private AddBoundaryElementCommandHelper() {
		super();
	}

	public static final BoundaryElementsPositions.BoundaryElementPosition computeElementPosition(@Nonnull final SelectionCommand cmd,
			@Nonnull final IBoundaryElementsContainer boundaryElementsContainer) {
		final Point location = cmd.getSnappedLocation();
		// The viewer is required: a missing viewer throws NullPointerException before the location
		// is even checked.
		MFScrollingGraphicalViewer viewer = Preconditions.checkNotNull(cmd
				.getMFScrollingGraphicalViewer());
		// A missing snapped location is logged and yields null, so callers must handle a null
		// position.
		if (location == null) {
			Logs.logError("Missing location");
			return null;
		}
		// The cast assumes the edit part registered for the container model is graphical and that
		// its figure implements the container-figure interface.
		IBoundaryElementsContainerFigure<?> boundaryEventsContainerFigure = (IBoundaryElementsContainerFigure<?>) ((GraphicalEditPart) EditParts.getEditPartRegistry(viewer)
				.get(boundaryElementsContainer)).getFigure();
		BoundaryElementsPositions elementsPositions = boundaryEventsContainerFigure.getBoundaryElementsPositions();
		// getCopy gives a separate rectangle, so the position search cannot move the figure's own
		// bounds.
		Rectangle figureBounds = boundaryEventsContainerFigure.getBoundsWithoutMargin().getCopy();
		return elementsPositions.findElementPosition(location, figureBounds);
	}

}
