/*
 * An abstract XY layout policy for WebML diagrams that handles boundary elements and port
 * definitions in its own way. Boundary elements snap to positions on their container's edge.
 * createMoveCommand turns a drop point into such a position and either pins the element in its
 * current container or reconnects it to a new one, while updateConstraint snaps the feedback
 * rectangle to that position. Port definitions get their own move command. Other children of a
 * boundary container have their constraint shifted by the container's children-pane insets before
 * default handling.
 */
package com.cyderex.ide.ui.editpolicies;

import com.cyderex.commons.eclipse.gef.EditParts;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFMoveCommand;
import com.cyderex.commons.mf.ui.editors.DefaultGraphicalNodeEditPart;
import com.cyderex.commons.mf.ui.editors.IMFGraphNodeConfig;
import com.cyderex.commons.mf.ui.editpolicies.DefaultXYLayoutEditPolicy;
import com.cyderex.ide.core.WebMLCommentProvider;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IBoundaryElementsContainer;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.ui.commands.MovePortDefinitionCoordinatesCommand;
import com.cyderex.ide.ui.commands.PinElementCommand;
import com.cyderex.ide.ui.commands.ReconnectNavigationFlowBoundarySourceCommand;
import com.cyderex.ide.ui.figures.IBoundaryElementsContainerFigure;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;

/**
 * A {@link DefaultXYLayoutEditPolicy} suitable for WebML diagrams.
 */
public abstract class WebMLXYLayoutEditPolicy extends DefaultXYLayoutEditPolicy {

  public WebMLXYLayoutEditPolicy(
      Map<Class<? extends IMFElement>, IMFGraphNodeConfig> map) {
    super(map);
  }

  @Override
  protected boolean isGraphicalCommentElement(IMFElement child) {
    return WebMLCommentProvider.INSTANCE.isGraphicalCommentElement(child);
  }

  /**
   * Left empty, so the constraints map passes through unchanged.
   */
  @Override
  protected void updateConstraintsMap(
      DefaultGraphicalNodeEditPart graphicalNodeEditPart, 
      Map<GraphicalEditPart, Rectangle> constraintsMap) {
  }

  @Override
  protected AbstractMFMoveCommand createMoveCommand(
      IMFElement modelElem, String xQName, String yQName, int xValue, int yValue,
      String modelId, @Nonnull GraphicalViewer graphicalViewer) {
    // This case applies only when the host model is a boundary container and the element already
    // belongs to one; otherwise the element falls through to the port or default handling.
    if (modelElem instanceof IBoundaryElement) {
      IBoundaryElement element = (IBoundaryElement) modelElem;
      IBoundaryElementsContainer parentContainer = element
          .getParentBoundaryElementsContainer();
      Object modelHost = getHost().getModel();
      if (modelHost instanceof IBoundaryElementsContainer
          && parentContainer != null) {
        IBoundaryElementsContainer elementsContainer = (IBoundaryElementsContainer) modelHost;
        // The host container's figure is found through the viewer's edit-part registry, keyed by
        // the host model.
        IBoundaryElementsContainerFigure<?> containerFigure = (IBoundaryElementsContainerFigure<?>) ((GraphicalEditPart) EditParts
            .getEditPartRegistry(graphicalViewer).get(elementsContainer))
            .getFigure();
        BoundaryElementsPositions elementsPositions = containerFigure
            .getBoundaryElementsPositions();
        Point location = new Point(xValue, yValue);
        // A copy of the bounds is passed so the container figure's own rectangle is not changed
        // through it.
        Rectangle figureBounds = containerFigure.getBoundsWithoutMargin()
            .getCopy();
        BoundaryElementsPositions.BoundaryElementPosition elementPosition = elementsPositions
            .findElementPosition(location, figureBounds);
        // A different parent means the element is being dropped on another container, so it is
        // reconnected with the found position, which may be null; within the same container, a
        // null position means no valid edge spot, and no command is made.
        if (parentContainer != modelHost)
          return new ReconnectNavigationFlowBoundarySourceCommand(element,
              elementsContainer, elementPosition);
        else {
          if (elementPosition == null)
            return null;
          return new PinElementCommand(element, elementPosition);
        }
      }
    }
    // Only the y value reaches the port command; xValue is not passed on.
    if (modelElem instanceof IPortDefinition)
      return new MovePortDefinitionCoordinatesCommand((IPortDefinition) modelElem,
          xQName, yQName, yValue);
    return super.createMoveCommand(modelElem, xQName, yQName, xValue, yValue, modelId,
        graphicalViewer);
  }

  @Override
  protected UpdateConstraintResult updateConstraint(@Nonnull Rectangle constraint,
      @Nonnull GraphicalEditPart graphicalNodeEditPart,
      @Nonnull List<?> requestEditParts) {
    EditPart parentEditPart = graphicalNodeEditPart.getParent();
    if (parentEditPart instanceof GraphicalEditPart) {
      GraphicalEditPart parentGraphicalEditPart = (GraphicalEditPart) parentEditPart;
      IFigure parentFigure = parentGraphicalEditPart.getFigure();
      if (parentFigure instanceof IBoundaryElementsContainerFigure) {
        IBoundaryElementsContainerFigure<?> containerFigure = (IBoundaryElementsContainerFigure<?>) parentFigure;
        if (graphicalNodeEditPart.getModel() instanceof IBoundaryElement) {
          IBoundaryElement element = (IBoundaryElement) graphicalNodeEditPart
              .getModel();
          BoundaryElementsPositions elementsPositions = containerFigure
              .getBoundaryElementsPositions();
          Point pt = null;
          // Parts in the request are snapped to where they are being dragged; other parts, laid
          // out again as a side effect, keep their current edge position.
          boolean moving = requestEditParts.contains(graphicalNodeEditPart);
          Rectangle figureBounds = containerFigure.getBoundsWithoutMargin()
              .getCopy();
          BoundaryElementsPositions.BoundaryElementPosition elementPosition;
          if (moving) {
            Point location = constraint.getLocation().getCopy();
            elementPosition = elementsPositions.findElementPosition(location,
                figureBounds);
          } else {
            elementPosition = elementsPositions
                .getCurrentElementPosition(element);
          }
          // The position is turned back into a location with getLocation(..., true); if there is
          // no position or location, the constraint keeps its coordinates.
          if (elementPosition != null) {
            pt = elementsPositions.getLocation(elementPosition, figureBounds,
                true);
          }
          if (pt != null) {
            constraint.x = pt.x;
            constraint.y = pt.y;
          }
          // Both branches skip the superclass: parts that are not moving return no constraint,
          // while moving parts return the snapped rectangle.
          if (!moving)
            return new UpdateConstraintResult(false, null);
          return new UpdateConstraintResult(false, constraint);
        } else {
          // Other children of a boundary container are shifted into the children pane before
          // default handling. Example: insets left 5 and top 20 move a constraint at (100, 80) to
          // (95, 60).
          Insets insets = containerFigure.getChildrenPaneInsets();
          if (insets != null) {
            constraint.x -= insets.left;
            constraint.y -= insets.top;
          }
        }
      }
    }
    return super.updateConstraint(constraint, graphicalNodeEditPart,
        requestEditParts);
  }
}
