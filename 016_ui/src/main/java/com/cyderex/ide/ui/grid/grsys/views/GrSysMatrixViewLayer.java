/*
 * Paints a matrix-style grid layer: a dotted cell grid inside an outer frame, with a column of row
 * header tags on both the left and the right edge. Subclasses supply the column width, row height,
 * row and column counts, and whether vertical mode is on. A shared RowsSelectionManager decides
 * which header tags are painted in the selection colour, and any change in its selection repaints
 * the layer. The freeform extent is the same full area that the painting uses, so scrolling covers
 * the headers on both sides.
 */
package com.cyderex.ide.ui.grid.grsys.views;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.editors.MFScalableFreeformRootEditPart;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;

abstract class GrSysMatrixViewLayer extends MFScalableFreeformRootEditPart.MFGridLayer {
	private static final org.eclipse.swt.graphics.Color HEADER_SELECTION_COLOR = new org.eclipse.swt.graphics.Color(null,142,180,227);
	private static final org.eclipse.swt.graphics.Color HEADER_COLOR = new org.eclipse.swt.graphics.Color(null,239,239,239);
	private final RowsSelectionManager fRowsSelectionManager;

	GrSysMatrixViewLayer(MFScalableFreeformRootEditPart scalableFreeformRootEditPart, RowsSelectionManager rowsSelectionManager) {
		super(scalableFreeformRootEditPart);
		this.fRowsSelectionManager = rowsSelectionManager;
		// The listener must be added after this check, so a null manager fails here with a clear
		// error.
		Preconditions.checkNotNull(rowsSelectionManager);
		fRowsSelectionManager.addSelectionListener(new RowsSelectionManager.ISelectionListener() {
			public void selectionChanged(RowsSelectionManager.SelectionChangedEvent event) {
				repaint();
			}
		});
	}
	
	public  abstract int getCurrentColumnWidth();
	
	public  abstract int getCurrentRowHeight();
	
	@Override
	public Rectangle getFreeformExtent() {
	    // Width is two row tags plus all columns; height is two column tags plus all rows. For
	    // example, if ROWTAG_WIDTH were 20 with 3 columns of 100, the width would be 340. The
	    // freeform bounds are set only when they differ from the current extent, so an unchanged
	    // layout is not re-set on every call.
	    Rectangle freeformExtent = super.getFreeformExtent();
	    Rectangle fullArea = new org.eclipse.draw2d.geometry.Rectangle();
	      fullArea = new org.eclipse.draw2d.geometry.Rectangle();
	      fullArea.x = 0;
	      fullArea.y = 0;
	      fullArea.width = GrSysMatrixLayout.ROWTAG_WIDTH * 2 + getCurrentColumnWidth() * getColumnCount();
	      // A negative row count is treated as zero, so the area then holds only the tags.
	      int rowCount = Math.max(0, getRowCount());
	      fullArea.height = GrSysMatrixLayout.COLTAG_HEIGHT * 2 + getCurrentRowHeight() * rowCount;
	      if(freeformExtent==null || !freeformExtent.equals(fullArea)) {
	    	  setFreeformBounds(fullArea.getCopy());
	      }
		return fullArea;
	}
	
	abstract boolean isVerticalMode();
	abstract int getColumnCount();
	abstract int getRowCount();
	
	@Override
	protected final void doPaintGrid(Graphics g, Rectangle clip, IFigure f, Point origin, int distanceX, int distanceY) {
		// With no rows, nothing is painted at all: no grid, frame or headers.
		int rowCount = Math.max(0, getRowCount());
		if(rowCount<=0){
			return;
		}
		boolean verticalMode = isVerticalMode();

		org.eclipse.draw2d.geometry.Rectangle fullArea = new org.eclipse.draw2d.geometry.Rectangle();
		fullArea = new org.eclipse.draw2d.geometry.Rectangle();
		fullArea.x = 0;
		fullArea.y = 0;
		// One pixel narrower than the extent, so the frame's right edge falls inside the area.
		fullArea.width = GrSysMatrixLayout.ROWTAG_WIDTH*2 + getCurrentColumnWidth() * getColumnCount() -1;
		fullArea.height = GrSysMatrixLayout.COLTAG_HEIGHT*2 + getCurrentRowHeight() * rowCount;
		g.setLineDash(new int[]{1, 3});
		
		// The clip that was passed in is ignored. The dotted grid is limited to the cell area,
		// shifted past the left and top tags. The extra pixel in width and height keeps the last
		// grid line.
		clip = fullArea.getCopy();
		clip.x+=GrSysMatrixLayout.ROWTAG_WIDTH;
		clip.y += GrSysMatrixLayout.COLTAG_HEIGHT;
		clip.width = distanceX * getColumnCount() + 1;
		
		clip.height = distanceY * rowCount + 1;
		
		super.doPaintGrid(g, clip, f, origin, distanceX, distanceY);
		// disegna il bordo esterno
		g.setLineStyle(SWT.LINE_SOLID);
		g.setLineDash(new int[]{});
		
		// In horizontal mode the whole area gets a closed frame. In vertical mode only the left
		// and right sides are drawn, as lines of a fixed length that run down from the top.
		if(!verticalMode) {
			g.drawRectangle(fullArea);
		} else {
			org.eclipse.draw2d.geometry.Rectangle fullArea2 = fullArea.getCopy();
			fullArea2.width = fullArea2.width + 1;
			fullArea2.height = 2000;
			g.drawLine(fullArea2.getTopLeft(), fullArea2.getBottomLeft());
			g.drawLine(fullArea2.getTopRight(), fullArea2.getBottomRight());
		}
		
		g.restoreState();

		g.setForegroundColor(ColorConstants.white);
		// Each row gets two header tags of one grid step in height, one at x 0 and one flush with
		// the right end of the full area. Both use the selection colour when the manager marks
		// that row as selected.
		for(int r = 0; r < rowCount; r++) {
			org.eclipse.draw2d.geometry.Rectangle rectLeft = new org.eclipse.draw2d.geometry.Rectangle(0, GrSysMatrixLayout.COLTAG_HEIGHT + r*distanceY, GrSysMatrixLayout.ROWTAG_WIDTH, distanceY);
			if (this.fRowsSelectionManager.isSelected(r)) {
				g.setBackgroundColor(HEADER_SELECTION_COLOR);
			} else {
				g.setBackgroundColor(HEADER_COLOR);
			}
			org.eclipse.draw2d.geometry.Rectangle rectRight = rectLeft.getCopy();
			rectRight.x = fullArea.width-rectRight.width;
			// Each tag is narrowed by 2 pixels on both sides. The fill is one pixel larger to the
			// right and bottom, so it reaches the white outline drawn over it.
			rectLeft.shrink(2, 0);
			g.fillRectangle(rectLeft.getCopy().expand(new org.eclipse.draw2d.geometry.Insets(0, 0, 1, 1)));
			g.drawRectangle(rectLeft);
			rectRight.shrink(2, 0);
			g.fillRectangle(rectRight.getCopy().expand(new org.eclipse.draw2d.geometry.Insets(0, 0, 1, 1)));
			g.drawRectangle(rectRight);
		}
		
	}
}
