/*
 * Shows a nested grid as a rounded box inside a cell of the grid-system view, with the grid's icon
 * and label centred in it and a tooltip. The edit part has no children and only a delete policy,
 * and an open request navigates into the grid. Its figure paints with the alpha chosen at creation
 * and insets its shape by the parent cell's graph padding. A static routine draws a similar
 * preview box for any element into a given rectangle.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Controls;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.actions.GoIntoGridAction;
import com.cyderex.ide.ui.grid.grsys.views.GrSysTreeNodePresentation;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.Request;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

final class GridAsContentEditPart extends AbstractCellContentEditPart<IGrid, GridAsContentEditPart.GridAsContentFigure> {
  /**
   * Used to reach the multi-page editor on open requests; the constructor rejects null.
   */
  private final GrSysViewPageConfiguration configuration;
  public GridAsContentEditPart(GrSysViewPageConfiguration configuration) {
    this.configuration = Preconditions.checkNotNull(configuration);
  }

  @Override
  protected void createEditPolicies() {
    // Lets the nested grid be deleted from its cell through the component role.
    installEditPolicy("ComponentEditPolicy", new DeleteCellContentEditPolicy());
  }

  @Override
  public Dimension getCornerDimension() {
    // Returns a copy so callers cannot change the figure's corner size.
    return getFigure().fCorner.getCopy();
  }

  @Override
  GridAsContentFigure doCreateFigure() {
    // The parent's figure supplies the padding that fillShape and outlineShape shrink the bounds
    // by, so the parent's figure must implement ICellFigure.
    final int graphPadding = ((AbstractCellEditPart.ICellFigure) getParent().getFigure()).getGraphPadding();
    IMFElement model = getModel();
    final Image img = GrSysTreeNodePresentation.INSTANCE.getImage(model);
    final String toolTipText = GrSysTreeNodePresentation.INSTANCE.getText(model);
    // Inside a plain CellEditPart the box is partly transparent (alpha 200 of 255); under any
    // other parent it is opaque.
    final int alpha = getParent() instanceof CellEditPart ? GridAsContentFigure.DEFAULT_ALPHA: 255;
    final int corner = GridAsContentFigure.CORNER_DIM.width;
    return new GridAsContentFigure(this, alpha, corner, graphPadding, img, toolTipText);
  }

  @Override
  public final void setModel(Object model) {
    // Only grids are accepted; this check runs before the base class's set-once rule.
    Preconditions.checkArgument(model instanceof IGrid);
    super.setModel(model);
  }

  @Override
  protected final List<?> getModelChildren() {
    // The nested grid's contents are not shown here, so the part never has children.
    return Collections.emptyList();
  }

  @Override
  public void performRequest(Request request) {
    // An open request (a double-click in GEF) navigates into the grid through the graph editor's
    // multi-page editor.
    if (request.getType() == "open") {
      final IGrid grid = getModel();
      if (grid != null) {
        GoIntoGridAction.goInto(grid, configuration.getGraphEditor().getMultiEditor());
      }
    }
  }

  @SuppressWarnings("javadoc")
  static class GridAsContentFigure extends Shape {
    private static final int DEFAULT_ALPHA = 200;
    private static final int CONTENT_FIGURE_HEIGHT = 30;
    private static final Color BG_COLOR = CellContentEditPart.CellContentFigure.BG_COLOR;
    private static final Color FG_COLOR = CellContentEditPart.CellContentFigure.FG_COLOR;
    private static final Dimension CORNER_DIM = CellContentEditPart.CellContentFigure.CORNER_DIM;
    private final int graphPadding;
    private final int alpha;
    private final Image img;
    private final Dimension imgDim;
    private final String toolTipText;
    private final Dimension textDim;
    /**
     * Starts at 8x8 but is overwritten in the constructor with the corner passed in by
     * doCreateFigure.
     */
    private final Dimension fCorner = new Dimension(8, 8);

    public GridAsContentFigure(GridAsContentEditPart editPart, int alpha, int corner, int graphPadding, Image img, String toolTipText) {
      this.graphPadding = graphPadding;
      this.img = img;
      if (this.img != null) {
        imgDim = new Dimension(this.img);
      } else {
        imgDim = null;
      }
      this.toolTipText = Strings.nullToEmpty(toolTipText);
      // The label size is measured once, against the active shell, and reused for centring on
      // every paint.
      textDim = new Dimension(Controls.textExtent(this.toolTipText, Workbenches.getActiveShell()));
      setOpaque(false);
      // A width of -1 leaves the width to the layout; the height is fixed at 30 pixels.
      setPreferredSize(-1, CONTENT_FIGURE_HEIGHT);
      setCornerDimensions(new Dimension(corner, corner));
      setBackgroundColor(BG_COLOR);
      setForegroundColor(FG_COLOR);
      setLayoutManager(new XYLayout());
      this.alpha = alpha;
      setToolTip(ContainerWithGridEditPart.createToolTipFigure(this.toolTipText, img, editPart.getModel(), editPart.getGridHelper()));
    }

    final Dimension getCornerDimensions() {
      return fCorner.getCopy();
    }

    int getGraphPadding() {
      return graphPadding;
    }

    /** Draw2d 3.2 shapes have no alpha: fill and outline are painted with the figure's. */
    @Override
    public void paintFigure(Graphics graphics) {
      // Set before the base paint so both the fill and the outline use this alpha.
      graphics.setAlpha(alpha);
      super.paintFigure(graphics);
    }

    @Override
    protected final void fillShape(Graphics graphics) {
      graphics.pushState();
      try {
        Rectangle r = getBounds().getCopy();
        r.shrink(graphPadding, graphPadding);
        graphics.fillRoundRectangle(r, fCorner.width, fCorner.height);

        // The content area moves 2 pixels right, narrows by 6 and is clipped so a long label
        // cannot spill out. Example: a 94-wide area with a 16-pixel icon and 50-pixel text gives w
        // = 66 and a start 14 pixels in; content wider than the area clamps the offset to 0.
        r.x += 2;
        r.width -= 6;
        graphics.clipRect(r);
        int w = 0;
        if (img != null) {
          w += imgDim.width;
        }
        w += textDim.width;
        int x = r.x + Math.max(0, (r.width - w) / 2);
        // Icon and text are drawn fully opaque even when the box is translucent.
        graphics.setAlpha(255);
        if (img != null) {
          graphics.drawImage(img, x, r.y + ((r.height - imgDim.height) / 2));
          // Leaves a 2-pixel gap between icon and text.
          x += imgDim.width + 2;
        }
        graphics.setForegroundColor(ColorConstants.black);
        graphics.drawText(toolTipText, x, r.y + ((r.height - textDim.height) / 2));
      } finally {
        // restoreState then popState undo the clip, alpha and colour changes and drop the state
        // pushed above.
        graphics.restoreState();
        graphics.popState();
      }
    }

    @Override
    protected final void outlineShape(Graphics graphics) {
      // Half the line width, at least 0.5, split into floor and ceil so the line stays inside the
      // bounds: width 1 gives insets 0 and 1, so the rectangle loses 1 pixel in each dimension
      // before the padding shrink.
      float lineInset = Math.max(1.0f, getLineWidth()) / 2.0f;
      int inset1 = (int) Math.floor(lineInset);
      int inset2 = (int) Math.ceil(lineInset);
      // Reuses Draw2d's static rectangle instead of allocating a new one on each paint.
      Rectangle r = Rectangle.SINGLETON;
      r.setBounds(getBounds());
      r.x += inset1;
      r.y += inset1;
      r.width -= inset1 + inset2;
      r.height -= inset1 + inset2;
      r.shrink(graphPadding, graphPadding);
      // Corner radii are reduced by the inset, never below zero.
      graphics.drawRoundRectangle(r,
        Math.max(0, fCorner.width - (int) lineInset),
        Math.max(0, fCorner.height - (int) lineInset));
    }
    
    final void setCornerDimensions(Dimension d) {
      fCorner.width = d.width;
      fCorner.height = d.height;
    }

    /**
     * Draws a preview of an element into cellRect with only the given graphics, without needing an
     * edit part or figure.
     */
    static void drawPreview(Graphics graphics, IMFElement element, Rectangle cellRect) {
      graphics.pushState();
      try {
        graphics.setForegroundColor(FG_COLOR);
        graphics.setBackgroundColor(BG_COLOR);
        graphics.fillRoundRectangle(cellRect, 5, 5);
        graphics.drawRoundRectangle(cellRect, 5, 5);

        final Image img = GrSysTreeNodePresentation.INSTANCE.getImage(element);
        if (img != null) {
          Dimension imgDim = new Dimension(img);
          Rectangle cellRectBk = cellRect.getCopy().shrink(4, 4);
          Rectangle targetImgRectangle = cellRectBk.getCopy();
          // The icon is scaled into a square no larger than its width or the shrunk cell, then
          // centred. Example: a 16-wide icon in a 40x30 cell, shrunk by 4 on each side to 32x22,
          // gives a 16-pixel square offset by 8 and 3.
          final int minDim = Math.min(imgDim.width, Math.min(targetImgRectangle.width, targetImgRectangle.height));
          targetImgRectangle.height = minDim;
          targetImgRectangle.width = minDim;
          final int offsetX = (cellRectBk.width - minDim) / 2;
          final int offsetY = (cellRectBk.height - minDim) / 2;
          targetImgRectangle.x = cellRectBk.x + offsetX;
          targetImgRectangle.y = cellRectBk.y + offsetY;
          graphics.drawImage(img, new Rectangle(new Point(), imgDim), targetImgRectangle);
        }
      } catch (Throwable exception) {
        // Failures are logged and swallowed so a bad image does not abort the caller's painting.
        Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
      } finally {
        graphics.restoreState();
        graphics.popState();
      }
    }
  }
}
