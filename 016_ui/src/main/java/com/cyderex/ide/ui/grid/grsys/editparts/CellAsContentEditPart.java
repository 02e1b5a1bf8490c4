/*
 * Builds the edit part that shows a cell itself as content: a padded, rounded, partly transparent
 * box with the cell's icon and label centred inside. doCreateFigure reads the padding from the
 * parent cell figure and the image and text from GrSysTreeNodePresentation, then passes them to
 * CellAsContentFigure. paintFigure sets the alpha before Shape calls fillShape and outlineShape.
 * Sizes and colours are copied from CellContentEditPart.CellContentFigure, so both content kinds
 * look alike. Opening the part navigates into the grid that owns the cell.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Controls;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.ICell;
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

final class CellAsContentEditPart extends AbstractCellContentEditPart<ICell, CellAsContentEditPart.CellAsContentFigure> {

	/**
	 * All fields are fixed at construction, so the image size and text extent are measured once,
	 * against the active shell, and reused on every paint.
	 */
	static class CellAsContentFigure extends Shape {

		private static final int DEFAULT_ALPHA = CellContentEditPart.CellContentFigure.DEFAULT_ALPHA; // transparent
		private static final int CONTENT_FIGURE_HEIGHT = CellContentEditPart.CellContentFigure.CONTENT_FIGURE_HEIGHT;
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
		 * Starts at 8 by 8, but the constructor replaces it with the corner argument;
		 * doCreateFigure passes CORNER_DIM.width, so both arcs become 10.
		 */
		private final Dimension fCorner = new Dimension(8, 8);

		/**
		 * Creates a rounded rectangle figure with XYLayout.
		 */
		public CellAsContentFigure(CellAsContentEditPart editPart, int alpha, int corner, int graphPadding, Image img, String toolTipText) {
			this.graphPadding = graphPadding;
			this.img = img;
			if (this.img != null) {
				imgDim = new Dimension(this.img);
			} else {
				imgDim = null;
			}
			// A null label becomes empty, so textDim and drawText never get null.
			this.toolTipText = Strings.nullToEmpty(toolTipText);
			textDim = new Dimension(Controls.textExtent(this.toolTipText, Workbenches.getActiveShell()));

			setOpaque(false);
			// -1 leaves the width to the layout; only the height is fixed.
			setPreferredSize(-1, CONTENT_FIGURE_HEIGHT);
			setCornerDimensions(new Dimension(corner, corner));
			setBackgroundColor(BG_COLOR);
			setForegroundColor(FG_COLOR);
			setLayoutManager(new XYLayout());
			this.alpha = alpha;

			IGrid grid = editPart.getParentGrid();
			// getParentGrid runs here, so the model must already be a cell whose grandparent is an
			// IGrid.
			setToolTip(ContainerWithGridEditPart.createToolTipFigure(this.toolTipText, img, grid, editPart.getGridHelper()));
		}

		/**
		 * Returns a copy of the corner dimension.
		 * @return copy of the corner dimension
		 */
		final Dimension getCornerDimensions() {
			return fCorner.getCopy();
		}

		int getGraphPadding() {
			return graphPadding;
		}

		/** Draw2d 3.2 shapes have no alpha: fill and outline are painted with the figure's. */
		@Override
		public void paintFigure(Graphics graphics) {
			graphics.setAlpha(alpha);
			super.paintFigure(graphics);
		}

		@Override
		protected final void fillShape(Graphics graphics) {
			graphics.pushState();
			try {
				// bkg
				Rectangle r = getBounds().getCopy();
				// Example: bounds (0,0,100,30) with padding 4 shrink to (4,4,92,22), and the fill
				// is drawn there, leaving a margin inside the cell.
				r.shrink(graphPadding, graphPadding);
				graphics.fillRoundRectangle(r, fCorner.width, fCorner.height);

				// center image and text
				r.x += 2;
				r.width -= 6;
				// The content area is now (6,4,86,22); clipping cuts off a label wider than that
				// instead of painting over the outline.
				graphics.clipRect(r);
				int w = 0;
				if (img != null) {
					w += imgDim.width;
				}
				w += textDim.width;
				// With a 16 px image and 40 px text, w is 56 and x is 6 + (86 - 56) / 2 = 21;
				// content wider than the area clamps the offset to 0, so it starts at the left
				// edge.
				int x = r.x + Math.max(0, (r.width - w) / 2);
				// Icon and text are painted fully opaque even though the box behind them uses the
				// figure's alpha.
				graphics.setAlpha(255);
				if (img != null) {
					graphics.drawImage(img, x, r.y + (r.height - imgDim.height) / 2);
					// The text starts after the image plus a 2 px gap, here at 39.
					x += imgDim.width + 2;
				}
				graphics.setForegroundColor(ColorConstants.black);
				graphics.drawText(toolTipText, x, r.y + (r.height - textDim.height) / 2);
			} finally {
				// Undoes the clip, alpha and colour changes so painting after this figure is
				// unaffected.
				graphics.restoreState();
				graphics.popState();
			}
		}

		@Override
		protected final void outlineShape(Graphics graphics) {
			// For a 1 px line the inset is 0.5, so inset1 is 0 and inset2 is 1, and width and
			// height lose 1 px to keep the stroke inside the bounds; widths below 1 count as 1.
			float lineInset = Math.max(1.0f, getLineWidth()) / 2.0f;
			int inset1 = (int) Math.floor(lineInset);
			int inset2 = (int) Math.ceil(lineInset);

			Rectangle r = Rectangle.SINGLETON.setBounds(getBounds());
			r.x += inset1;
			r.y += inset1;
			r.width -= inset1 + inset2;
			r.height -= inset1 + inset2;
			// Uses the same padding as fillShape so outline and fill trace one box.
			r.shrink(graphPadding, graphPadding);
			graphics.drawRoundRectangle(r, Math.max(0, fCorner.width - (int) lineInset), Math.max(0, fCorner.height - (int) lineInset));
		}

		final void setCornerDimensions(Dimension d) {
			fCorner.width = d.width;
			fCorner.height = d.height;
		}

		/**
		 * Paints a preview of an element into cellRect without needing a figure instance; any
		 * failure while painting is logged, not thrown.
		 */
		static void drawPreview(Graphics graphics, IMFElement element,
								Rectangle cellRect) {
			graphics.pushState();
			try {
				graphics.setForegroundColor(FG_COLOR);
				graphics.setBackgroundColor(BG_COLOR);
				graphics.fillRoundRectangle(cellRect, 5, 5);
				graphics.drawRoundRectangle(cellRect, 5, 5);

				Image img = GrSysTreeNodePresentation.INSTANCE.getImage(element);
				if (img != null) {
					Dimension imgDim = new Dimension(img);
					Rectangle cellRectBk = cellRect.getCopy().shrink(4, 4);
					Rectangle targetImgRectangle = cellRectBk.getCopy();
					// The icon is scaled into a square no larger than its own width or the inner
					// area. Example: a 40x30 cell shrinks to 32x22, a 16 px icon gives minDim 16,
					// and the offsets are 8 and 3.
					int minDim = Math.min(imgDim.width, Math.min(targetImgRectangle.width, targetImgRectangle.height));
					targetImgRectangle.height = minDim;
					targetImgRectangle.width = minDim;
					int offsetX = (cellRectBk.width - minDim) / 2;
					int offsetY = (cellRectBk.height - minDim) / 2;
					targetImgRectangle.x = cellRectBk.x + offsetX;
					targetImgRectangle.y = cellRectBk.y + offsetY;
					graphics.drawImage(img, new Rectangle(new Point(), imgDim), targetImgRectangle);
				}
			} catch (final Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			} finally {
				graphics.restoreState();
				graphics.popState();
			}
		}
	}

	private final GrSysViewPageConfiguration configuration;

	public CellAsContentEditPart(GrSysViewPageConfiguration configuration) {
		super();
		this.configuration = Preconditions.checkNotNull(configuration);
	}

	@Override
	protected void createEditPolicies() {
		installEditPolicy(org.eclipse.gef.EditPolicy.COMPONENT_ROLE, new DeleteCellContentEditPolicy());
	}

	@Override
	public Dimension getCornerDimension() {
		return getFigure().fCorner.getCopy();
	}

	@Override
	CellAsContentFigure doCreateFigure() {
		// The parent's figure must implement ICellFigure, or the cast throws.
		final int graphPadding = AbstractCellEditPart.ICellFigure.class.cast(getParent().getFigure()).getGraphPadding();

		IMFElement model = getModel();
		final Image img = GrSysTreeNodePresentation.INSTANCE.getImage(model);
		final String toolTipText = GrSysTreeNodePresentation.INSTANCE.getText(model);
		// Content inside a plain CellEditPart uses DEFAULT_ALPHA; under any other parent it is
		// opaque.
		final int alpha = getParent() instanceof CellEditPart ? CellAsContentFigure.DEFAULT_ALPHA : 255;
		final int corner = CellAsContentFigure.CORNER_DIM.width;

		return new CellAsContentFigure(this, alpha, corner, graphPadding, img, toolTipText);
	}

	@Override
	public final void setModel(Object model) {
		// Only ICell models are accepted, which getParentGrid relies on.
		Preconditions.checkArgument(model instanceof ICell);
		super.setModel(model);
	}

	// Return empty list since children should not be rendered.
	@Override
	protected final List<?> getModelChildren() {
		return Collections.emptyList();
	}

	public IGrid getParentGrid() {
		// Takes the cell's grandparent as its grid; a grandparent of another type makes the cast
		// fail.
		return (IGrid) getModel().getParentElement().getParentElement();
	}

	@Override
	public void performRequest(Request request) {
		if (request.getType() == "open") {
			IGrid grid = getParentGrid();
			// With no grandparent grid the request is ignored.
			if (grid != null) {
				GoIntoGridAction.goInto(grid, configuration.getGraphEditor().getMultiEditor());
			}
		}
	}
}
