/*
 * Paints drag feedback for resizing a grid row as a translucent band above or below the row
 * handle's center. The band's height comes from the requested row change in default row heights,
 * scaled by the viewer zoom. A top resize hands the band bounds to the superclass painter before
 * drawing the band. A bottom resize first outlines the affected lower cells, trimmed so they start
 * below the band. Graphics state is pushed on entry and restored in finally, and any Throwable is
 * logged instead of thrown.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.Set;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Only handles row feedback: paint casts the request handle to RowHandle and the request to
 * ResizeRowRequest.
 */
final class ResizeRowFeedbackFigure extends ResizeCellsFeedbackFigure {
	
	ResizeRowFeedbackFigure(ResizeCellsFeedback resizeCellsFeedback) {
		super(resizeCellsFeedback);
	}

	@Override
	public void paint(Graphics g_) {
		g_.pushState();
		try {
			Insets liftInsets = getFeedbackInsets();
			if (liftInsets == null) {
				return;
			}
			// Nothing is drawn unless the top or bottom inset is positive; when both are positive,
			// the top branch wins.
			if (liftInsets.top <= 0 && liftInsets.bottom <= 0) {
				return;
			}
			
			int defaultColumnWidth = getDefaultColumnWidth();
			int defaultRowHeight = getDefaultRowHeight();
			
			// The handle bounds are converted to absolute coordinates and then into this figure's
			// coordinates, so their center can anchor the band.
			RowHandle handle = (RowHandle) getRequestHandle();
			
			Rectangle handleBound = handle.getBounds().getCopy();
			handle.translateToAbsolute(handleBound);
			translateToRelative(handleBound);
			
			GridRootEditPart owner = handle.getOwner();
			Rectangle figureBounds = owner.getFigure().getBounds();
			double zoom = owner.getViewer().getZoomManager().getZoom();
			
			
			// The band spans the full grid width of columnCount default columns, zoomed; for
			// example, 5 columns of 80 at zoom 1.5 give 600 pixels.
			int figureWidth = (int) (owner.columnCount * defaultColumnWidth * zoom);
			int figureX = (int) (figureBounds.x * zoom);
			
			Rectangle resultBounds = null;
			
			boolean lower = true;
			if (liftInsets.top > 0) {
				// top resize
				lower = false;
				
				// The height is the inset in default rows times zoom; for example, top inset 2,
				// row height 20 and zoom 1.0 give a 40-pixel band ending at the handle center.
				double distance = liftInsets.top * defaultRowHeight * zoom;
				int figureHeight = (int) distance;
				
				
				Point center = handleBound.getCenter().getCopy();
				int figureY = (int) (center.y - distance);
				
				
				Rectangle excludingBounds = new Rectangle();
				excludingBounds.width = figureWidth;
				excludingBounds.height = figureHeight;
				excludingBounds.x = figureX;
				excludingBounds.y = figureY;
				
				resultBounds = excludingBounds.getCopy();
				
				super.paint(g_, excludingBounds);
			} else if (liftInsets.bottom > 0) {
				lower = true;
				double distance = liftInsets.bottom * defaultRowHeight * zoom;
				
				int figureHeight = (int) distance;
				
				Point center = handleBound.getCenter().getCopy();

				resultBounds = new Rectangle();
				resultBounds.width = figureWidth;
				resultBounds.height = figureHeight;
				resultBounds.x = figureX;
				resultBounds.y = center.y;
				
				// Ghost cells come only from the request's lower cell insets; a null or empty set
				// skips them.
				ResizeRowRequest resizingRequest = (ResizeRowRequest) resizeCellsFeedback.getRequest();
				Set<ResizingCellInsets> insetsSet = resizingRequest.getLowerCellInsetsSet();
				if (insetsSet != null && !insetsSet.isEmpty()) {
					g_.setAlpha(ghostAlpha);
					g_.setLineStyle(ghostLineStyle);
					g_.setBackgroundColor(resizeCellsFeedback.hasError ? ColorConstants.red : ghostBackgroundColor);
					g_.setForegroundColor(ghostForegroundColor);
					for (ResizingCellInsets resizingCellInsets : insetsSet) {
						Rectangle gridCellBounds = resizingCellInsets.getGridCellBounds();
						
						if (resizingCellInsets.cellEditPart.type == CellEditPartType.CELL_WITHOUT_GRID
								&& resizingCellInsets.cellEditPart.isEmpty()) {
							continue;
						}
						
						// Grid-unit bounds are widened by the pending insets, converted to pixels,
						// shifted, padded inward, clamped to a non-negative size and then scaled
						// by the feedback.
						gridCellBounds.expand(resizingCellInsets.getInsets());
					
						gridCellBounds.scale(defaultColumnWidth, defaultRowHeight);
						gridCellBounds.translate(10, 10);		
						gridCellBounds.shrink(resizingCellInsets.figureCellPadding, resizingCellInsets.figureCellPadding);
						gridCellBounds.width = Math.max(gridCellBounds.width, 0);
						gridCellBounds.height = Math.max(gridCellBounds.height, 0);
						resizeCellsFeedback.scale(gridCellBounds);
						
						// cut off the part of the cell overlapping the feedback area
						int i = resultBounds.bottom() - gridCellBounds.y;
						
						// A cell starting above the band's bottom has its top moved down by the
						// overlap; for example, band bottom 140 and cell y 120 move y to 140 and
						// cut the height by 20.
						if (i > 0) {
							gridCellBounds.y += i;
							gridCellBounds.height -= i;
						}
						
						drawRectangle(g_, gridCellBounds);
					}
					
					g_.restoreState();
				}
			}
			
			
			if (resultBounds == null) {
				return;
			}

			g_.setLineWidth(1);
			
			// The lower band is white and the upper band light gray, both at alpha 150 with a gray
			// one-pixel outline.
			if (lower) {
				g_.setForegroundColor(ColorConstants.gray);
				g_.setBackgroundColor(ColorConstants.white);
				g_.setAlpha(150);
				g_.fillRectangle(resultBounds);
				g_.drawRectangle(resultBounds);
			} else {
				g_.setForegroundColor(ColorConstants.gray);
				g_.setBackgroundColor(ColorConstants.lightGray);
				g_.setAlpha(150);
				g_.fillRectangle(resultBounds);
				g_.drawRectangle(resultBounds);
			}
			
		} catch (Throwable t) {
			// Failures are logged to the plugin bundle instead of propagating out of paint.
			Logs.logError(t, t.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		} finally {
			g_.restoreState();
			g_.popState();
		}
		
	}


}
