/*
 * Provides the edit part for an element placed inside a grid cell, drawn as a padded rounded box
 * with its icon and label. doCreateFigure chooses SubPageContentFigure for ISubPage models, whose
 * tooltip can also preview the sub-page's grid, and CellContentFigure for every other element. The
 * static constants of CellContentFigure are also read by CellAsContentEditPart, so both look
 * alike. Opening a sub-page that has a grid navigates into that grid through GoIntoGridAction and
 * the configured multi editor; opening any other element does nothing.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Controls;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.IWebMLElement;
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

final class CellContentEditPart extends AbstractCellContentEditPart<IWebMLElement, CellContentEditPart.CellContentFigure> {

	static class CellContentFigure extends Shape {

		/**
		 * CellContentFigures are partly transparent by default.
		 */
		static final int DEFAULT_ALPHA = 200; // transparent
		/**
		 * Fixed height in pixels of each content box; the width is left to the layout.
		 */
		static final int CONTENT_FIGURE_HEIGHT = 30;
		/**
		 * BG fills the box and FG draws its outline, both here and in the preview.
		 */
		static final Color BG_COLOR = new Color(null, 220, 230, 242);
		static final Color FG_COLOR = new Color(null, 142, 180, 227);
		/**
		 * Only the width is read, as the arc size for both corners.
		 */
		static final Dimension CORNER_DIM = new Dimension(10, 10);
		private final int graphPadding;
		private final int alpha;
		private final Image img;
		private final Dimension imgDim;
		private final String toolTipText;
		private final Dimension textDim;
		/**
		 * Overwritten in the constructor by the corner argument, so the 8 by 8 start value is not
		 * what gets painted.
		 */
		private final Dimension fCorner = new Dimension(8, 8);

		/**
		 * Creates a rounded rectangle figure with XYLayout.
		 */
		public CellContentFigure(int alpha, int corner, int graphPadding, Image img, String toolTipText) {
			this.graphPadding = graphPadding;
			this.img = img;
			if (this.img != null) {
				imgDim = new Dimension(this.img);
			} else {
				imgDim = null;
			}
			this.toolTipText = Strings.nullToEmpty(toolTipText);
			// Measured once against the active shell; the width feeds the centring in fillShape.
			textDim = new Dimension(Controls.textExtent(this.toolTipText, Workbenches.getActiveShell()));

			setOpaque(false);
			setPreferredSize(-1, CONTENT_FIGURE_HEIGHT);
			setCornerDimensions(new Dimension(corner, corner));
			setBackgroundColor(BG_COLOR);
			setForegroundColor(FG_COLOR);
			setLayoutManager(new XYLayout());
			this.alpha = alpha;
			// A plain label tooltip, which SubPageContentFigure may replace.
			setToolTip(GridItemEditPart.createLabelToolTipFigure(this.toolTipText));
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
				// Example: bounds (0,0,100,30) with padding 4 shrink to (4,4,92,22); the area
				// outside stays transparent.
				r.shrink(graphPadding, graphPadding);
				graphics.fillRoundRectangle(r, fCorner.width, fCorner.height);

				// center image and text
				r.x += 2;
				r.width -= 6;
				graphics.clipRect(r);
				int w = 0;
				if (img != null) {
					w += imgDim.width;
				}
				w += textDim.width;
				// The area is (6,4,86,22) here; a 16 px icon and 40 px text give x = 6 + (86 - 56)
				// / 2 = 21, and content wider than the area clamps the offset to 0.
				int x = r.x + Math.max(0, (r.width - w) / 2);
				graphics.setAlpha(255);
				if (img != null) {
					graphics.drawImage(img, x, r.y + (r.height - imgDim.height) / 2);
					// The text follows the icon after a 2 px gap, at 39 in the example.
					x += imgDim.width + 2;
				}
				graphics.setForegroundColor(ColorConstants.black);
				graphics.drawText(toolTipText, x, r.y + (r.height - textDim.height) / 2);
			} finally {
				graphics.restoreState();
				graphics.popState();
			}
		}

		@Override
		protected final void outlineShape(Graphics graphics) {
			// A 1 px line gives insets 0 and 1, so the outline loses 1 px of width and height and
			// stays inside the bounds.
			float lineInset = Math.max(1.0f, getLineWidth()) / 2.0f;
			int inset1 = (int) Math.floor(lineInset);
			int inset2 = (int) Math.ceil(lineInset);

			Rectangle r = Rectangle.SINGLETON.setBounds(getBounds());
			r.x += inset1;
			r.y += inset1;
			r.width -= inset1 + inset2;
			r.height -= inset1 + inset2;
			r.shrink(graphPadding, graphPadding);
			// The arc shrinks by the truncated inset and is never negative.
			graphics.drawRoundRectangle(r, Math.max(0, fCorner.width - (int) lineInset), Math.max(0, fCorner.height - (int) lineInset));
		}

		final void setCornerDimensions(Dimension d) {
			fCorner.width = d.width;
			fCorner.height = d.height;
		}

		/**
		 * Static so a preview can be painted into any rectangle; failures are logged and the
		 * graphics state is restored either way.
		 */
		static void drawPreview(Graphics graphics, IMFElement element, Rectangle cellRect) {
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
					// The icon fits a square limited by its width and the inner area: a 40x30 cell
					// shrinks to 32x22, a 16 px icon gives minDim 16, offsets 8 and 3.
					int minDim = Math.min(imgDim.width, Math.min(targetImgRectangle.width, targetImgRectangle.height));
					targetImgRectangle.height = minDim;
					targetImgRectangle.width = minDim;
					int offsetX = (cellRectBk.width - minDim) / 2;
					int offsetY = (cellRectBk.height - minDim) / 2;
					targetImgRectangle.x = cellRectBk.x + offsetX;
					targetImgRectangle.y = cellRectBk.y + offsetY;
					// A cell 8 px or smaller in either direction leaves an empty target after the
					// 4 px shrink, so nothing is drawn.
					if (!targetImgRectangle.isEmpty()) {
						graphics.drawImage(img, new Rectangle(new Point(), imgDim), targetImgRectangle);
					}
				}
			} catch (final Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			} finally {
				graphics.restoreState();
				graphics.popState();
			}
		}
	}

	/**
	 * The same box as CellContentFigure, with a richer tooltip when the sub-page has a grid.
	 */
	static final class SubPageContentFigure extends CellContentFigure {

		public SubPageContentFigure(int alpha, int corner, int graphPadding, Image img, String toolTipText, IGrid subGrid, GridHelper gridHelper) {
			super(alpha, corner, graphPadding, img, toolTipText);
			// Without a grid the plain label tooltip set by the superclass stays.
			if (subGrid != null) {
				setToolTip(ContainerWithGridEditPart.createToolTipFigure(toolTipText, img, subGrid, gridHelper));
			}
		}
	}

	private final GrSysViewPageConfiguration configuration;

	public CellContentEditPart(GrSysViewPageConfiguration configuration) {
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
	CellContentFigure doCreateFigure() {
		// The parent's figure must implement ICellFigure, or the cast throws.
		final int graphPadding = AbstractCellEditPart.ICellFigure.class.cast(getParent().getFigure()).getGraphPadding();

		IMFElement model = getModel();
		final Image img = GrSysTreeNodePresentation.INSTANCE.getImage(model);
		final String toolTipText = GrSysTreeNodePresentation.INSTANCE.getText(model);
		// Partly transparent inside a plain CellEditPart, opaque under any other parent.
		final int alpha = getParent() instanceof CellEditPart ? CellContentFigure.DEFAULT_ALPHA : 255;
		final int corner = CellContentFigure.CORNER_DIM.width;

		// Only sub-pages get the grid tooltip; getSubGrid may still return null, which
		// SubPageContentFigure handles.
		if (model instanceof ISubPage) {
			return new SubPageContentFigure(alpha, corner, graphPadding, img, toolTipText, getSubGrid(), getGridHelper());
		} else {
			return new CellContentFigure(alpha, corner, graphPadding, img, toolTipText);
		}
	}

	@Override
	public final void setModel(Object model) {
		// Any IWebMLElement is accepted; ISubPage is the only subtype treated specially here.
		Preconditions.checkArgument(model instanceof IWebMLElement);
		super.setModel(model);
	}

	// Return empty list since children should not be rendered.
	@Override
	protected final List<?> getModelChildren() {
		return Collections.emptyList();
	}

	@Override
	public void performRequest(Request request) {
		if (request.getType() == "open") {
			IGrid subGrid = getSubGrid();
			if (subGrid != null) {
				GoIntoGridAction.goInto(subGrid, configuration.getGraphEditor().getMultiEditor());
			}
		}
	}

	private IGrid getSubGrid() {
		// Only sub-pages have a grid to enter; for other models this is null, which disables both
		// open and the grid tooltip.
		return getModel() instanceof ISubPage ? ((ISubPage) getModel()).getGrid() : null;
	}
}
