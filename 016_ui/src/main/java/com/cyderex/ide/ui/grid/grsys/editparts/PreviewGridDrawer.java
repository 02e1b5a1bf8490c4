/*
 * Renders a grid model's layout once, in the constructor, into an offscreen SWT image and keeps
 * only its pixel data, then serves that data either as a new Image or through a draw2d panel that
 * stretches it to the panel's bounds. The preview size comes from the current layout system:
 * column width times column count, and row height times row count. Cells are painted by per-type
 * figure helpers chosen by the cell's parent grid type, and light gray separators are drawn last.
 * When sizing fails, the error icon's size is used; when drawing fails, the error icon's pixels
 * stand in for the preview.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.grid.Grid;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.core.grid.managers.GridSystem;
import com.cyderex.ide.core.grid.managers.ILayoutSystem;
import com.cyderex.ide.core.grid.managers.LayoutSystemManager;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutItem;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.managers.IUILayoutSystem;
import com.cyderex.ide.ui.grid.managers.UILayoutSystemManager;
import com.cyderex.ide.ui.grid.views.GridTreeNodes;

import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Panel;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

public final class PreviewGridDrawer
{

	public static final Image GRID_ICON_IMG = GridTreeNodes.GridContainer.IMAGE;

	/**
	 * Source rectangle at the origin, the size of the grid icon, so the whole icon is scaled into
	 * the target bounds.
	 */
	private static final Rectangle GRID_ICON_IMG_RECT = new Rectangle(
			new Point(), new Dimension(GRID_ICON_IMG));

	private static final Image ERROR_IMG = CommonImage.ERROR.get();

	private static final Rectangle ERROR_IMG_RECT = new Rectangle(new Point(),
			new Dimension(ERROR_IMG));

	static final double TOOL_TIP_SCALE = 0.6;

	/**
	 * Set by the constructor to either the rendered preview or the error icon's pixels;
	 * paintFigure and createImage build new Images from it.
	 */
	private ImageData previewImageData;

	/**
	 * Unscaled preview size in pixels; getters hand out copies so callers cannot change it.
	 */
	private final Dimension preferedDim;

	private final PreviewPanel previewPanel;

	public static final IFigure getPreviewPanel(IGrid grid,
			GridHelper gridHelper, double scale, boolean drawCells,
			Color backgroundColor)
	{
		// Each call builds a new drawer, and the returned panel keeps that drawer for painting.
		return new PreviewGridDrawer(grid, gridHelper, scale, drawCells, backgroundColor).previewPanel;
	}
	
	public static final Image getPreviewImage(IGrid grid,
			GridHelper gridHelper, double scale, boolean drawCells,
			Color backgroundColor)
	{
		// Returns a new SWT Image on each call; the caller owns it and must dispose it.
		return new PreviewGridDrawer(grid, gridHelper, scale, drawCells,	backgroundColor).createImage();
	}

	static void drawGenericGridIcon(Graphics graphics, Rectangle bounds)
	{
		graphics.drawImage(GRID_ICON_IMG, GRID_ICON_IMG_RECT.getCopy(),
				bounds.getCopy());
	}

	/**
	 * If anything fails while drawing, the error is logged and previewImageData holds the error icon.
	 */
	private PreviewGridDrawer(IGrid grid, GridHelper gridHelper, double scale,
			boolean drawCells, Color backgroundColor)
	{
		// A null background becomes white; drawGrid fills the whole preview with this colour
		// before drawing cells.
		if (backgroundColor == null)
		{
			backgroundColor = ColorConstants.white;
		}

		Preconditions.checkNotNull(grid);
		Preconditions.checkNotNull(gridHelper);

		Grid myGrid = (Grid) gridHelper.getGridItem(grid);
		preferedDim = computeDimension(myGrid).getCopy();

		Image offscreenImage = null;
		GC gc = null;
		SWTGraphics swtGraphics = null;

		try
		{
			// Display.getCurrent is used here, so this constructor has to run on the UI thread.
			offscreenImage = new Image(Display.getCurrent(),
					preferedDim.width, preferedDim.height);
			gc = new GC(offscreenImage);
			swtGraphics = new SWTGraphics(gc);
			swtGraphics.setBackgroundColor(backgroundColor);

			drawGrid(swtGraphics, myGrid, preferedDim.getCopy(), drawCells);
			// The pixels are copied out before the finally block disposes the image, GC and
			// graphics.
			previewImageData = offscreenImage.getImageData();

		}
		catch (Throwable exception)
		{
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			previewImageData = ERROR_IMG.getImageData();
		}
		finally
		{
			// Each dispose sits in its own try so that a failure in one still lets the others run.
			try
			{
				if (offscreenImage != null)
					offscreenImage.dispose();
			}
			catch (Throwable exception)
			{
				Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
			try
			{
				if (swtGraphics != null)
					swtGraphics.dispose();
			}
			catch (Throwable exception)
			{
				Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}

			try
			{
				if (gc != null)
					gc.dispose();
			}
			catch (Throwable exception)
			{
				Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}

		}

		// Built last because the panel reads preferedDim to set its size.
		previewPanel = new PreviewPanel(this, scale);
	}

	private final Dimension getPreferedDim()
	{
		return preferedDim.getCopy();
	}

	/**
	 * Creates a temporary image on every paint, stretches the whole preview into bounds and then
	 * disposes it; for example, a 200x100 preview in a 120x60 panel is drawn at 0.6 scale.
	 */
	private void paintFigure(Graphics graphics, Rectangle bounds)
	{
		Image feedbackImage;
		feedbackImage = createImage();
		graphics.setClip(bounds.getCopy());
		graphics.setAntialias(SWT.ON);

		graphics.drawImage(feedbackImage, 0, 0, previewImageData.width,
				previewImageData.height, bounds.x, bounds.y, bounds.width,
				bounds.height);

		graphics.setAntialias(SWT.OFF);
		feedbackImage.dispose();
	}

	public Image createImage()
	{
		return new Image(Display.getCurrent(), previewImageData);
	}

	/**
	 * Example: with column width 40, 3 columns, row height 20 and 2 grid rows, the size is 120x40;
	 * if the grid's type is CELL and its core cell holds 5 layout items, rows become 5 and the
	 * size is 120x100.
	 */
	private static final Dimension computeDimension(Grid myGrid)
	{
		Dimension dim = null;
		try
		{
			if (myGrid != null)
			{
				ILayoutSystem layoutSystem = LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(myGrid.modelGrid);

				// A layout system that is not a GridSystem throws here; the catch below then falls
				// back to the error icon size.
				Preconditions.checkState(layoutSystem instanceof GridSystem);

				GridSystem.ColumnCount columnCount = ((GridSystem) layoutSystem).readCurrentColumnCount(myGrid.modelGrid);
				Preconditions.checkNotNull(columnCount);

				IUILayoutSystem<?> uiLayoutSystem = UILayoutSystemManager.INSTANCE.getUILayoutSystemByName(layoutSystem.getName());
				Preconditions.checkNotNull(uiLayoutSystem);

				IGrid grid = myGrid.modelGrid;

				int rowCount;
				if (GridType.CELL == GridType.getType(grid))
				{
					ICell coreCell = GridType.getCoreCell(grid);
					List<ILayoutItem> locationChildren;
					locationChildren = coreCell.getLayoutItemList();

					// For CELL grids the height must fit every layout item of the core cell, even
					// when there are more items than rows.
					rowCount = Math.max(myGrid.rowCount,
							locationChildren.size());
				}
				else
				{
					rowCount = myGrid.rowCount;
				}

				dim = new Dimension(
						uiLayoutSystem.getColumnWidth(columnCount)
								* myGrid.columnCount,
						uiLayoutSystem.getRowHeight() * rowCount);
			}
		}
		catch (Throwable exception)
		{
			// Problems are logged as warnings unless the top-level panel is an IMasterContainer;
			// the page id is added to the message when it can be read.
			boolean logsError = true;
			String pageId = null;
			try
			{
				IGenericPanelLike page = WebModelHelper.getTopLevelGenericPanelLikeIncludingContentPage(myGrid.modelGrid);

				if (page instanceof IMasterContainer)
				{
					logsError = false;
				}

				pageId = page.valueOf("@id");

			}
			catch (Throwable exc)
			{
				if (MFDebugHelper.ENABLED)
					exc.printStackTrace();
			}

			if (logsError)
			{
				Logs.logWarning(exception.getLocalizedMessage()
						+ " processing page " + pageId, WRUIPlugin.getDefault().getBundle());
			}
		}
		if (dim == null)
			dim = ERROR_IMG_RECT.getSize().getCopy();

		// Clamped to at least 1x1 because SWT rejects images with a zero width or height.
		return new Dimension(Math.max(dim.width, 1), Math.max(dim.height, 1));
	}

	private static final void drawGrid(Graphics graphics, Grid myGrid,
			Dimension dim, boolean drawCells)
	{
		Rectangle targetRect = new Rectangle(new Point(), dim);

		if (myGrid == null)
		{
			graphics.drawImage(ERROR_IMG, ERROR_IMG_RECT.getCopy(), targetRect);
			return;
		}

		int cCount = myGrid.columnCount;
		int rCount = myGrid.rowCount;

		// With no columns or no rows, nothing is drawn over the new image.
		if (cCount > 0 && rCount > 0)
		{
			// Integer division, so 121 pixels over 3 columns gives a width of 40, and the leftover
			// pixel stays unpainted.
			int cw = targetRect.width / cCount;
			int rh = targetRect.height / rCount;

			graphics.fillRectangle(targetRect);

			// Equal rectangles are kept once, so separator lines are not drawn twice over the same
			// cell.
			Set<Rectangle> cellRects = Sets.newHashSet();

			for (int r = 0; r < rCount; r++)
			{
				for (int c = 0; c < cCount; c++)
				{
					GridCell myGridCell = myGrid.get(r, c);
					if (myGrid.isHidden(r, c) || myGridCell == null)
						continue;

					// Placed by the cell's own indices and spans rather than by r and c;
					// columnIndex 1, rowIndex 0, columnSpan 2 with cw 40 and rh 20 gives (40, 0,
					// 80, 20).
					Rectangle cellRect = new Rectangle(
							myGridCell.columnIndex * cw,
							myGridCell.rowIndex * rh,
							cw * myGridCell.columnSpan,
							rh * myGridCell.rowSpan);

					cellRects.add(cellRect.getCopy());

					drawGridCell(graphics, myGridCell, cellRect, drawCells);
				}
			}

			// Only top and left edges are drawn, and only when they are not at 0, so there is no
			// outer border and each inner edge comes from the cell below or to the right of it.
			if (drawCells)
			{
				graphics.setForegroundColor(ColorConstants.lightGray);
				for (Rectangle cellRect : cellRects)
				{
					if (cellRect.y > 0)
						graphics.drawLine(cellRect.getTopLeft(), cellRect.getTopRight());

					if (cellRect.x > 0)
						graphics.drawLine(cellRect.getTopLeft(), cellRect.getBottomLeft());
				}
			}
		}
	}

	private static void drawGridCell(Graphics graphics, GridCell myGridCell,
			Rectangle cellRect, boolean drawCells) {
		// The parent grid type selects the painter: CELL cells draw as containers, while GRID
		// cells draw their single child, either as a nested grid or as plain content.
		GridType parentGridType = GridType.getParentGridType(myGridCell.modelCell);
		if (GridType.CELL == parentGridType)
		{
			ContainerStandardEditPart.ContainerStandardFigure.drawPreview(graphics, myGridCell, cellRect);
		}
		else
		if (GridType.GRID == parentGridType)
		{
			IMFElement child = GridType.getOnlyChild(myGridCell.modelCell);
			// shrink insets 5 pixels on every side, so nested content is 10 pixels narrower and 10
			// pixels shorter than the cell.
			cellRect = cellRect.getCopy().shrink(5, 5);
			if (child instanceof IGrid)
			{
				ContainerWithGridEditPart.ContainerWithGridFigure.drawPreview(graphics, (IGrid) child, myGridCell, cellRect, drawCells);
			}
			else 
			if (child != null)
			{
				CellContentEditPart.CellContentFigure.drawPreview(graphics, child, cellRect);
			}
		}
		else
		{
			Logs.logError("Invalid state " + myGridCell.modelCell, WRUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Figure sized to the drawer's preview dimension times scale; for example, 200x100 at 0.6
	 * gives 120x60, and painting stretches the preview into it.
	 */
	private static final class PreviewPanel extends Panel
	{
		private final PreviewGridDrawer previewGridDrawer;

		private PreviewPanel(PreviewGridDrawer previewGridDrawer, double scale)
		{
			this.previewGridDrawer = previewGridDrawer;
			Preconditions.checkNotNull(previewGridDrawer);
			Dimension tooltipDim = this.previewGridDrawer.getPreferedDim()
					.scale(scale);
			setPreferredSize(tooltipDim);
			setSize(getPreferredSize());
		}

		@Override
		protected void paintFigure(Graphics graphics)
		{
			this.previewGridDrawer.paintFigure(graphics, getBounds().getCopy());
		}
	}

}
