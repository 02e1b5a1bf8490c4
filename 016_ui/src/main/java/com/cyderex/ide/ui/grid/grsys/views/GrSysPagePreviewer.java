/*
 * Builds and refreshes a small "Preview" panel that shows the whole main grid scaled to fit, with
 * a black frame around the area taken by the grid now being edited. fillPreviewPanel creates a
 * label and then a figure canvas. refreshPreviewPanel relies on that order, because it takes the
 * canvas as the panel's second child. When the panel is updated, it walks up from the current grid
 * through the parent cells to the main grid. It keeps the highlight as a rectangle measured in
 * main-grid cells, and paint later scales that rectangle to pixels.
 */
package com.cyderex.ide.ui.grid.grsys.views;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.grid.Grid;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.GridItem;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IGridContainer;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.editparts.PreviewGridDrawer;

import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Panel;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

final class GrSysPagePreviewer {
  /**
   * Any failure while building the widgets is logged rather than thrown, so the panel may be left
   * partly filled.
   */
  static void fillPreviewPanel(Composite previewPanel) {
    try {
      Label label = new Label(previewPanel, SWT.NONE);
      label.setText("Preview");
      label.setBackground(previewPanel.getBackground());
      GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).indent(2, 2).span(1, 1).applyTo(label);
      FigureCanvas canvas = new FigureCanvas(previewPanel);
      canvas.setBackground(previewPanel.getBackground());
      GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(canvas);
      _Panel contents = new _Panel();
      FlowLayout layout = new FlowLayout(false);
      layout.setStretchMinorAxis(true);
      contents.setLayoutManager(layout);
      canvas.setContents(contents);
    } catch (Throwable exception) {
      Logs.logError(exception, "Cannot fill grid preview panel", WRUIPlugin.getDefault().getBundle());
    }
  }

  static void refreshPreviewPanel(Composite previewPanel, IGrid mainGrid, IGrid currentGrid, GridHelper gridHelper) {
    // Child index 1 is the canvas created second in fillPreviewPanel; index 0 is the label.
    FigureCanvas canvas = (FigureCanvas) previewPanel.getChildren()[1];
    _Panel contents = (_Panel) canvas.getContents();
    List<?> children = contents.getChildren();
    if (children != null && !children.isEmpty()) {
      for (Object child : children)
        contents.remove((IFigure) child);
    }
    contents.update(mainGrid, currentGrid, gridHelper);
  }

  /**
   * Keeps the grids it was last updated with, the main grid's size in cells, the highlight in
   * main-grid cell units, and the nesting depth. paint reads all of these.
   */
  private static final class _Panel extends Panel {
    private IGrid currentGrid;
    private IGrid mainGrid;
    private GridHelper gridHelper;
    private int rowCount;
    private int columnCount;
    private PrecisionRectangle highlightRectangle;
    private int deep;

    /**
     * The highlight and depth are reset on each call. If any argument is null, nothing else is
     * computed and paint draws nothing.
     */
    public void update(IGrid mainGrid, IGrid currentGrid, GridHelper gridHelper) {
      this.mainGrid = mainGrid;
      this.currentGrid = currentGrid;
      this.gridHelper = gridHelper;
      this.highlightRectangle = new PrecisionRectangle();
      this.deep = 0;
      if (mainGrid != null && currentGrid != null && gridHelper != null) {
        setToolTip(PreviewGridDrawer.getPreviewPanel(mainGrid, gridHelper, 1.0, false, null));
        Grid myMainGrid = (Grid) gridHelper.getGridItem(mainGrid);
        this.rowCount = myMainGrid.rowCount;
        this.columnCount = myMainGrid.columnCount;
        List<_Rect> rects = Lists.newArrayList();
        {
          IGrid grid = currentGrid;
          IMFElement p;
          // walks up the nested grids, at most 1000 levels
          for (int loop = 1000; grid != null && grid != mainGrid;) {
            Preconditions.checkState(loop > 0);
            try {
              Grid myGrid = (Grid) gridHelper.getGridItem(grid);
              rects.add(0, new _Rect(myGrid));
              p = grid.getParentElement();
              if (p instanceof ISubPage)
                p = p.getParentElement();
              if (p instanceof ICell) {
                grid = (IGrid) p.getParentElement().getParentElement();
                continue;
              } else
                break;
            } finally {
              loop--;
            }
          }
        }
        // With only the main grid in the list, the current grid is the main grid or could not be
        // linked to it, so the highlight stays empty and the depth stays 0.
        rects.add(0, new _Rect((Grid) gridHelper.getGridItem(mainGrid)));
        if (rects.size() > 1) {
          this.deep = rects.size();
          float offsetX = 0;
          float offsetY = 0;
          float factorX = 1;
          float factorY = 1;
          float parentCountX = 1;
          float parentCountY = 1;
          float width = 1, height = 1;
          // Offsets and sizes are worked out as fractions of the main grid. Take a main grid of 4
          // columns that holds a grid in column 1 with span 2: the width becomes 2/4 and offsetX
          // becomes 1/4. If that grid has 3 columns and the current grid sits in its column 2 with
          // span 1, the width becomes 1/6. offsetX gains 2 × (1/4 × 2/3), reaching about 0.583.
          for (_Rect r : rects) {
            width = width * r.columnSpan / parentCountX;
            height = height * r.rowSpan / parentCountY;
            offsetX += r.columnIndex * factorX;
            offsetY += r.rowIndex * factorY;
            factorX = factorX * r.columnSpan / r.columnCount;
            factorY = factorY * r.rowSpan / r.rowCount;
            parentCountX = r.columnCount;
            parentCountY = r.rowCount;
          }
          // The result is scaled to main-grid cells. In the example this gives x about 2.33 and a
          // width of about 0.67 columns.
          this.highlightRectangle.setX(offsetX * columnCount);
          this.highlightRectangle.setY(offsetY * rowCount);
          this.highlightRectangle.setWidth(width * columnCount);
          this.highlightRectangle.setHeight(height * rowCount);
        }
      }
      repaint();
    }

    @Override
    public void paint(Graphics graphics) {
      graphics.pushState();
      try {
        if (mainGrid == null || currentGrid == null || gridHelper == null)
          return;
        // One pixel is taken from each side so the outline fits. A single ratio is used for both
        // axes to keep cells square. For example, bounds of 200×100 with a 4×2 grid give
        // min(49.75, 49.5) = 49.5, which draws 198×99.
        Rectangle bounds = getBounds().getCopy();
        if (bounds.isEmpty())
          return;
        float ratio = 1;
        bounds.width--;
        bounds.height--;
        {
          float ratioX = (float) bounds.width / columnCount;
          float ratioY = (float) bounds.height / rowCount;
          ratio = Math.min(ratioX, ratioY);
        }
        bounds.setSize((int) (ratio * columnCount), (int) (ratio * rowCount));

        IFigure shapeFigure = PreviewGridDrawer.getPreviewPanel(mainGrid, gridHelper, 1.0, false, null);
        shapeFigure.setBounds(bounds);
        shapeFigure.paint(graphics);
        graphics.setForegroundColor(ColorConstants.lightGray);
        graphics.drawRectangle(bounds);
        // The highlight is drawn only for a nested grid. It is made smaller by one pixel for each
        // nesting level beyond the first.
        if (mainGrid != currentGrid) {
          PrecisionRectangle rect = new PrecisionRectangle();
          rect.setX(highlightRectangle.preciseX * ratio);
          rect.setY(highlightRectangle.preciseY * ratio);
          rect.setWidth(highlightRectangle.preciseWidth * ratio - (deep - 1));
          rect.setHeight(highlightRectangle.preciseHeight * ratio - (deep - 1));
          graphics.setForegroundColor(ColorConstants.black);
          graphics.setLineWidth(2);
          graphics.drawRectangle(rect);
        }
      } catch (Throwable exception) {
        Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
      } finally {
        graphics.restoreState();
        graphics.popState();
      }
    }
  }

  /**
   * Gives where a grid sits inside the cell that holds it, measured in that cell's parent grid,
   * along with the grid's own column and row counts. A grid whose container is not a cell (looking
   * past a sub page) is treated as filling one cell at index 0.
   */
  private static final class _Rect {
    final float columnIndex;
    final float columnSpan;
    final int columnCount;
    final float rowIndex;
    final float rowSpan;
    final int rowCount;

    _Rect(Grid myCurrentGrid) {
      IGridContainer currentGridContainer = (IGridContainer) myCurrentGrid.modelGrid.getParentElement();
      if (currentGridContainer instanceof ISubPage)
        currentGridContainer = (IGridContainer) currentGridContainer.getParentElement();
      GridItem gridItem = myCurrentGrid.gridHelper.getGridItem(currentGridContainer);
      if (gridItem instanceof GridCell) {
        GridCell parentGridCell = (GridCell) gridItem;
        columnIndex = parentGridCell.columnIndex;
        rowIndex = parentGridCell.rowIndex;
        columnSpan = parentGridCell.columnSpan;
        rowSpan = parentGridCell.rowSpan;
      } else {
        columnIndex = 0;
        rowIndex = 0;
        columnSpan = 1f;
        rowSpan = 1f;
      }
      columnCount = myCurrentGrid.columnCount;
      rowCount = myCurrentGrid.rowCount;
    }

    @Override
    public String toString() {
      return new StringBuilder(_Rect.class.getSimpleName()).append(" (").append(columnIndex).append(", ").append(rowIndex).append(", ").append(columnSpan).append(", ").append(rowSpan).append(") [").append(columnCount).append(" x ").append(rowCount).append("]").toString();
    }
  }
}
