/*
 * Paints the editor's background grid as dotted lines and, in debug mode, draws diagnostics for
 * the diagram's figures and the connections between them. paintGrid first hands the grid itself to
 * doPaintGrid. It then walks the content edit part tree through decorateWithDebugInfo, which
 * stores one DebugInfo snapshot per IMFFigure in a map keyed by figure. Next it scans the
 * connection layer, and for each connection whose end figures both have a snapshot it outlines the
 * ends and any parent boundary containers and links them with green lines. The finally block
 * undoes the graphics changes: it pops the pushed state or puts back the line style.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.gef.EditParts;
import com.cyderex.commons.eclipse.ui.graphics.FontProvider;
import com.cyderex.commons.eclipse.ui.graphics.JFaceFont;
import com.cyderex.commons.mf.ui.editors.MFScalableFreeformRootEditPart;
import com.cyderex.commons.mf.ui.figures.FigureHelper;
import com.cyderex.commons.mf.ui.figures.IGridableFigure;
import com.cyderex.commons.mf.ui.figures.IMFFigure;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.ui.figures.IBoundaryElementFigure;

import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionLayer;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Font;

/**
 * The origin, gridX and gridY passed to doPaintGrid are inherited from the superclass, not set
 * here.
 */
final class WebMLGridLayer extends MFScalableFreeformRootEditPart.MFGridLayer {

  /**
   * Small font of height 5, derived from the JFace dialog font, used for the coordinate labels
   * that DebugInfo draws.
   */
  private static final Font FONT = FontProvider.fromJFace(JFaceFont.DIALOG_FONT).height(5).get();

  public WebMLGridLayer(MFScalableFreeformRootEditPart scalableFreeformRootEditPart) {
    super(scalableFreeformRootEditPart);
  }

  @Override
  protected void paintGrid(Graphics g) {
    // Clip of this paint pass, passed to doPaintGrid together with the grid origin and spacing.
    Rectangle clip = g.getClip(Rectangle.SINGLETON);
    // Saved so that the non-debug path in finally can put back the one setting it overrides
    // without pushing the whole graphics state.
    int oldLineStyle = g.getLineStyle();
    // Debug mode pushes the full state because the overlay also changes the font and colours;
    // finally pops it again.
    if (IGridableFigure.DEBUG) {
      g.pushState();
    }
    try {
      g.setLineStyle(Graphics.LINE_CUSTOM);
      // A dash pattern of 1 on and 2 off gives the dotted grid lines.
      g.setLineDash(new int[] {1, 2});
      // Labelled block, so the steps below can stop early with break outer and still run the
      // finally block.
      outer:
      {
        doPaintGrid(g, clip, this, origin, gridX, gridY);
        if (!IGridableFigure.DEBUG && !"".equals("xxx")) {
          break outer;
        }
        // From here on, the debug overlay is drawn with solid lines and the small label font.
        g.setLineStyle(Graphics.LINE_SOLID);
        g.setLineDash(new int[] {});
        g.setFont(FONT);
        GraphicalEditPart contents =
            (GraphicalEditPart) getScalableFreeformRootEditPart().getContents();
        // Filled depth-first over every content edit part, so each connection can look up the
        // snapshots of its two end figures.
        Map<IFigure, DebugInfo> debugInfoByFigure = Maps.newHashMap();
        for (Object child : contents.getChildren()) {
          if (child instanceof GraphicalEditPart) {
            decorateWithDebugInfo((GraphicalEditPart) child, debugInfoByFigure);
          }
        }
        ConnectionLayer connLayer = FigureHelper.findConnectionLayer(contents.getFigure());
        // Figures are only outlined through the connections that touch them, so with no connection
        // layer nothing more is drawn.
        if (connLayer == null) {
          break outer;
        }
        Map<Object, GraphicalEditPart> editPartRegistry =
            EditParts.getEditPartRegistry(getScalableFreeformRootEditPart().getViewer());
        for (Object child : connLayer.getChildren()) {
          if (!(child instanceof Connection)) {
            continue;
          }
          Connection connection = (Connection) child;
          IFigure sourceFigure = connection.getSourceAnchor().getOwner();
          IFigure targetFigure = connection.getTargetAnchor().getOwner();
          DebugInfo sourceDebugInfo = debugInfoByFigure.get(sourceFigure);
          DebugInfo targetDebugInfo = debugInfoByFigure.get(targetFigure);
          // A connection is skipped when an end is not an IMFFigure of the content tree, because
          // that end has no snapshot.
          if (sourceDebugInfo == null || targetDebugInfo == null) {
            continue;
          }
          DebugInfo parentSourceDebugInfo = null;
          // For a boundary element, the edit part of its parent container is fetched from the
          // viewer's registry so the container's snapshot is outlined too.
          if (sourceFigure instanceof IBoundaryElementFigure) {
            IBoundaryElement boundaryElement =
                ((IBoundaryElementFigure) sourceFigure).getModel();
            IFigure parentFigure =
                editPartRegistry
                    .get(boundaryElement.getParentBoundaryElementsContainer())
                    .getFigure();
            parentSourceDebugInfo = debugInfoByFigure.get(parentFigure);
          }
          if (parentSourceDebugInfo != null) {
            parentSourceDebugInfo.decorate(g);
          }
          DebugInfo parentTargetDebugInfo = null;
          if (targetFigure instanceof IBoundaryElementFigure) {
            IBoundaryElement boundaryElement =
                ((IBoundaryElementFigure) targetFigure).getModel();
            IFigure parentFigure =
                editPartRegistry
                    .get(boundaryElement.getParentBoundaryElementsContainer())
                    .getFigure();
            parentTargetDebugInfo = debugInfoByFigure.get(parentFigure);
          }
          if (parentTargetDebugInfo != null) {
            parentTargetDebugInfo.decorate(g);
          }
          // A figure shared by several connections is decorated once for each connection.
          sourceDebugInfo.decorate(g);
          targetDebugInfo.decorate(g);
          g.setForegroundColor(ColorConstants.darkGreen);
          // Green links: snapshot centre to snapshot centre, then the source's current bounds
          // centre to the target snapshot, then each parent container centre to the opposite end.
          g.drawLine(sourceDebugInfo.center, targetDebugInfo.center);
          g.drawLine(sourceFigure.getBounds().getCenter(), targetDebugInfo.center);
          if (parentSourceDebugInfo != null) {
            g.drawLine(parentSourceDebugInfo.center, targetDebugInfo.center);
          }
          if (parentTargetDebugInfo != null) {
            g.drawLine(sourceDebugInfo.center, parentTargetDebugInfo.center);
          }
        }
      }
    } finally {
      // In debug mode, restoreState followed by popState returns to the state pushed above;
      // otherwise only the line style is restored.
      if (IGridableFigure.DEBUG) {
        g.restoreState();
        g.popState();
      } else {
        g.setLineStyle(oldLineStyle);
      }
    }
  }

  /**
   * Records a DebugInfo for this edit part's figure when it is an IMFFigure, then recurses into
   * the child graphical edit parts in order. Guava's checkState throws IllegalStateException if
   * the same figure is reached twice, so each figure must belong to only one edit part in the
   * tree.
   */
  private static void decorateWithDebugInfo(
      GraphicalEditPart graphicalEditPart, Map<IFigure, DebugInfo> debugInfoByFigure) {
    IFigure figure = graphicalEditPart.getFigure();
    if (figure instanceof IMFFigure) {
      DebugInfo debugInfo = new DebugInfo((IMFFigure) figure);
      Preconditions.checkState(!debugInfoByFigure.containsKey(figure));
      debugInfoByFigure.put(figure, debugInfo);
    }
    for (Object child : graphicalEditPart.getChildren()) {
      if (child instanceof GraphicalEditPart) {
        decorateWithDebugInfo((GraphicalEditPart) child, debugInfoByFigure);
      }
    }
  }

  /**
   * Snapshot of a figure's border-figure bounds and centre, taken when the overlay pass starts;
   * decorate compares it with the figure's own current bounds.
   */
  private static final class DebugInfo {

    private final IMFFigure figure;

    private final Rectangle bounds;

    private final Point center;

    private DebugInfo(IMFFigure figure) {
      this.figure = figure;
      IFigure f = figure.getFigureForBorder();
      // Copied so that later layout changes to the border figure do not alter the snapshot.
      bounds = f.getBounds().getCopy();
      center = bounds.getCenter().getCopy();
    }

    void decorate(Graphics g) {
      Rectangle figureBounds = figure.getBounds();
      // A blue rectangle with diagonals marks the figure's current bounds, drawn only where they
      // differ from the snapshot.
      if (!figureBounds.equals(bounds)) {
        g.setForegroundColor(ColorConstants.blue);
        g.drawRectangle(figureBounds);
        g.drawLine(
            figureBounds.x,
            figureBounds.y,
            figureBounds.x + figureBounds.width,
            figureBounds.y + figureBounds.height);
        g.drawLine(
            figureBounds.x + figureBounds.width,
            figureBounds.y,
            figureBounds.x,
            figureBounds.y + figureBounds.height);
      }
      // The snapshot is always drawn in red with both diagonals, so its centre lies where they
      // cross.
      g.setForegroundColor(ColorConstants.red);
      g.drawRectangle(bounds);

      g.drawLine(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height);
      g.drawLine(bounds.x + bounds.width, bounds.y, bounds.x, bounds.y + bounds.height);
      // Labels appear only for figures wider than 30. Current bounds of (10, 20, 40, 15) read
      // "(10, 20) [40x15]" at (12, 19), and a differing snapshot is labelled 7 units lower.
      if (figureBounds.width > 30) {
        g.setForegroundColor(ColorConstants.black);
        g.drawString(
            new StringBuilder()
                .append("(")
                .append(figureBounds.x)
                .append(", ")
                .append(figureBounds.y)
                .append(") [")
                .append(figureBounds.width)
                .append("x")
                .append(figureBounds.height)
                .append("]")
                .toString(),
            figureBounds.x + 2,
            figureBounds.y - 1);
        if (!figureBounds.equals(bounds)) {
          g.drawString(
              new StringBuilder()
                  .append("(")
                  .append(bounds.x)
                  .append(", ")
                  .append(bounds.y)
                  .append(") [")
                  .append(bounds.width)
                  .append("x")
                  .append(bounds.height)
                  .append("]")
                  .toString(),
              figureBounds.x + 2,
              figureBounds.y + 6);
        }
      }
    }
  }
}
