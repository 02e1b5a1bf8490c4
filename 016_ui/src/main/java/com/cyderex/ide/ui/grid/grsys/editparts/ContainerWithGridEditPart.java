/*
 * Draws a container cell holding a single grid as a scaled preview of that grid, with the
 * element's icon and label centered over it; the part has no child edit parts. getGrid takes the
 * grid from two parent levels up when the cell sits in a CELL-type grid, otherwise the cell's
 * single grid from GridHelper. The figure's constructor uses that grid to build its preview panel,
 * tooltip and border color. An open request (REQ_OPEN) navigates into the same grid in the
 * multi-page editor.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Controls;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.grid.grsys.actions.GoIntoGridAction;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

final class ContainerWithGridEditPart extends AbstractCellEditPart<ContainerWithGridEditPart.ContainerWithGridFigure> {

	final static class ContainerWithGridFigure extends RectangleFigure implements ICellFigure<ContainerWithGridEditPart> {

		private final ContainerWithGridEditPart fCellEditPart;

		private final IFigure shapeFigure;

		private final Image img;

		private final Dimension imgDim;

		private final String text;

		private final Dimension textDim;

		private final Color borderColor;

		/**
		 * Image, text and their sizes are computed once here, so painting only positions them. The
		 * text is measured against the active shell.
		 */
		private ContainerWithGridFigure(ContainerWithGridEditPart cellEditPart) {
			fCellEditPart = cellEditPart;
			Preconditions.checkNotNull(cellEditPart);
			setOpaque(false);
			setForegroundColor(COLOR);
			// Set the layout. 
			setLayoutManager(new XYLayout());
			IMFElement model = cellEditPart.getModel();
			IGrid grid = cellEditPart.getGrid();
			GridType gridType = GridType.getType(grid);
			GridHelper gridHelper = cellEditPart.getGridHelper();
			img = WebMLElementLabelProvider.INSTANCE.getImage(model);
			text = WebMLElementLabelProvider.INSTANCE.getText(model);
			// The image may be null; imgDim then stays null, and each use during painting checks
			// img first.
			if (img != null) {
				imgDim = new Dimension(img);
			} else {
				imgDim = null;
			}
			textDim = new Dimension(Controls.textExtent(text, Workbenches.getActiveShell()));
			setToolTip(createToolTipFigure(text, img, grid, gridHelper));
			shapeFigure = PreviewGridDrawer.getPreviewPanel(grid, gridHelper, 1.0, true, null);
			// CELL-type grids get a gray frame, others the content figure's foreground color.
			if (GridType.CELL == gridType) {
				borderColor = ColorConstants.gray;
			} else {
				borderColor = CellContentEditPart.CellContentFigure.FG_COLOR;
			}
		}

		@Override
		public ContainerWithGridEditPart getCellEditPart() {
			return fCellEditPart;
		}

		@Override
		public int getGraphPadding() {
			return 0;
		}

		/**
		 * The outline is suppressed because fillShape draws its own rounded border.
		 */
		@Override
		protected void outlineShape(Graphics graphics) {
			// do not paint outline
		}

		@Override
		protected void fillShape(Graphics graphics) {
			if ("".equals("2")) {
				PreviewGridDrawer.drawGenericGridIcon(graphics, getBounds().getCopy());
				return;
			}
			// Paint order: the part background, then the grid preview inset by 4 at alpha 200, a
			// faint white wash at alpha 60, and a 3-pixel opaque rounded border. The label goes on
			// top.
			fCellEditPart.paintBackground(graphics, this);
			shapeFigure.setBounds(getBounds().getCopy().shrink(4, 4));
			graphics.pushState();
			try {
				graphics.setAlpha(200);
				// resize(-1,-1) keeps the stroked rectangle inside the shrunken area.
				Rectangle rect = getBounds().getCopy().shrink(4, 4).resize(-1, -1);
				graphics.setForegroundColor(borderColor);
				shapeFigure.paint(graphics);
				graphics.setAlpha(60);
				graphics.setBackgroundColor(ColorConstants.white);
				graphics.fillRoundRectangle(rect, 10, 10);
				graphics.setAlpha(255);
				graphics.setForegroundColor(borderColor);
				graphics.setLineWidth(3);
				graphics.drawRoundRectangle(rect, 10, 10);
				// Restores the state pushed above, so alpha, colors and line width are reset
				// before the label is drawn.
				graphics.restoreState();
				// The label area is the bounds shifted 2 right and narrowed by 6, and clipping
				// cuts off text that runs past it.
				Rectangle r = getBounds().getCopy();
				r.x += 2;
				r.width -= 6;
				graphics.clipRect(r);
				int w = 0;
				if (img != null) {
					w += imgDim.width;
				}
				w += textDim.width;
				// Centers image plus text, or starts at the left edge when they are wider. E.g.
				// width 120, image 16 and text 60 give w = 76 and x = r.x + 22, with the text at x
				// + 18; the 2-pixel gap is not in w.
				int x = r.x + Math.max(0, (r.width - w) / 2);
				if (img != null) {
					graphics.drawImage(img, x, r.y + (r.height - imgDim.height) / 2);
					x += imgDim.width + 2;
				}
				graphics.setForegroundColor(ColorConstants.black);
				graphics.drawText(text, x, r.y + (r.height - textDim.height) / 2);
			} finally {
				graphics.restoreState();
				graphics.popState();
			}
		}

		/**
		 * Draws nothing for a null grid; otherwise a fresh full-scale preview panel is built and
		 * painted into cellRect, with drawCells passed through.
		 */
		static void drawPreview(Graphics graphics, IGrid grid, GridCell myGridCell, Rectangle cellRect, boolean drawCells) {
			if (grid == null) {
				return;
			}
			IFigure shapeFigure = PreviewGridDrawer.getPreviewPanel(grid, myGridCell.gridHelper, 1.0, drawCells, null);
			shapeFigure.setBounds(cellRect.getCopy());
			shapeFigure.paint(graphics);
		}

	}

	public ContainerWithGridEditPart(GrSysViewPageConfiguration configuration) {
		super(CellEditPartType.CELL_WITH_ONE_GRID, configuration);
	}

	@Override
	EditPolicy createComponentRoleEditPolicy() {
		return new DeleteContainerEditPolicy();
	}

	@Override
	protected List<IWebMLElement> getModelChildren() {
		// The grid's content appears only as the painted preview, never as child edit parts.
		return Collections.emptyList();
	}

	public IGrid getGrid() {
		GridType parentGridType = GridType.getParentGridType(getModelCell());
		if (parentGridType == GridType.CELL) {
			// When the parent grid type is CELL, the cell's grandparent is cast to the grid.
			return (IGrid) getModelCell().getParentElement().getParentElement();
		}
		return GridHelper.getSingleGrid(getModelCell());
	}

	@Override
	public void performRequest(Request request) {
		// Only open requests are handled; all others are ignored rather than passed to the
		// superclass.
		if (request.getType() == RequestConstants.REQ_OPEN) {
			GoIntoGridAction.goInto(getGrid(), configuration.getGraphEditor().getMultiEditor());
		}
	}

	@Override
	protected ContainerWithGridFigure doCreateFigure() {
		return new ContainerWithGridFigure(this);
	}

	/**
	 * Stacks an underlined label above a 0.6-scale preview of the grid; null text becomes an empty
	 * label.
	 */
	static IFigure createToolTipFigure(String toolTipText, Image image, IGrid grid, GridHelper gridHelper) {
		IFigure toolTipFigure = new Figure();
		// Set the layout. 
		ToolbarLayout toolbarLayout = new ToolbarLayout();
		toolTipFigure.setLayoutManager(toolbarLayout);
		Label label = new Label(Strings.nullToEmpty(toolTipText), image) {

			@Override
			protected void paintFigure(Graphics graphics) {
				super.paintFigure(graphics);
				Rectangle bounds = getBounds();
				// Underline on the bottom pixel row of the label, spanning its full width.
				int y = bounds.y + bounds.height - 1;
				graphics.drawLine(bounds.x, y, bounds.x + bounds.width, y);
			}

		};
		label.setLabelAlignment(PositionConstants.LEFT);
		label.setBorder(new MarginBorder(3));
		toolTipFigure.add(label);
		toolTipFigure.add(PreviewGridDrawer.getPreviewPanel(grid, gridHelper, 0.6, true, null));
		return toolTipFigure;
	}

}
