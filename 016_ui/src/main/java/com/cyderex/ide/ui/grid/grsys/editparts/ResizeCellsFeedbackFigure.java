/*
 * Paints the translucent "ghost" feedback shown while grid cells are resized. For each resizing
 * cell held by the owning ResizeCellsFeedback, paint turns the cell's grid-unit bounds plus its
 * pending insets into pixels, using the request's default column width and row height. It then
 * fills a dotted rectangle, or a cross-shaped polygon when the insets shrink the cell to nothing.
 * An error state turns the fill red and skips the tooltip. The tooltip's measured extent is cached
 * and recomputed only when its text changes.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.handles.AbstractHandle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;

class ResizeCellsFeedbackFigure extends Figure {
    protected final ResizeCellsFeedback resizeCellsFeedback;
    
    /**
     * Alpha used for every ghost shape, taken from EditPolicyUtility.GHOST_ALPHA.
     */
    protected final int ghostAlpha;
    
    protected final int ghostLineStyle;
    
    /**
     * Read from a throwaway RectangleFigure styled by makeGhostShape, so the fill matches other
     * ghost shapes; paint swaps it for red while the feedback reports an error.
     */
    protected final Color ghostBackgroundColor;
    
    protected final Color ghostForegroundColor;
    
    private final Control ctrl;
    
    /**
     * Last tooltip text shown; it is compared with the feedback's current text to decide whether
     * textExt must be measured again.
     */
    private String toolTipText;
    
    /**
     * Pixel extent of toolTipText, or null when there is no text.
     */
    private Point textExt;
    
    private final MFScrollingGraphicalViewer viewer;
    
    /**
     * Read once in the constructor, so scaling always uses the value the request held when this
     * figure was built.
     */
    private final int defaultColumnWidth;
    
    private final int defaultRowHeight;
    
    /**
     * Fails fast with a NullPointerException from checkNotNull if the feedback or its viewer is
     * null, before any field depends on them.
     */
    ResizeCellsFeedbackFigure(ResizeCellsFeedback resizeCellsFeedback) {
        Preconditions.checkNotNull(resizeCellsFeedback);
        this.resizeCellsFeedback = resizeCellsFeedback;
        RectangleFigure ghostTemp = new RectangleFigure();
        EditPolicyUtility.makeGhostShape(ghostTemp);
        this.ghostAlpha = EditPolicyUtility.GHOST_ALPHA;
        this.ghostBackgroundColor = ghostTemp.getBackgroundColor();
        this.ghostLineStyle = Graphics.LINE_DOT;
        this.ghostForegroundColor = ColorConstants.white;
        
        this.viewer = resizeCellsFeedback.viewer;
        Preconditions.checkNotNull(viewer);
        this.ctrl = viewer.getControl();
        
        IResizeCellsRequest request = resizeCellsFeedback.getRequest();
        this.defaultColumnWidth = request.getDefaultColumnWidth();
        this.defaultRowHeight = request.getDefaultRowHeight();
    }
    
    protected final Insets getFeedbackInsets() {
        return this.resizeCellsFeedback.getInsets();
    }
    
    protected final AbstractHandle getRequestHandle() {
        return this.resizeCellsFeedback.getRequestHandle();
    }
    
    protected final int getDefaultColumnWidth() {
        return this.defaultColumnWidth;
    }
    
    protected final int getDefaultRowHeight() {
        return this.defaultRowHeight;
    }

    @Override
    public final Rectangle getBounds() {
        // Always reports the feedback layer's bounds, as a copy, so the figure covers the whole
        // layer and callers cannot move the feedback's own rectangle.
        return resizeCellsFeedback.getFeedbackLayerBounds().getCopy();
    }
    
    @Override
    public void paint(Graphics graphics) {
        // Plain painting has no area to leave open.
        paint(graphics, null);
    }
    
    /**
     * excludingRectangle, when not empty, marks a region whose rows are left unpainted in each
     * overlapping cell ghost.
     */
    final void paint(Graphics graphics, Rectangle excludingRectangle) {
        if (getLocalBackgroundColor() != null) {
            graphics.setBackgroundColor(getLocalBackgroundColor());
        }
        if (getLocalForegroundColor() != null) {
            graphics.setForegroundColor(getLocalForegroundColor());
        }
        
        // now we are going to paint our resize feedback...
        graphics.pushState();
        try {
            graphics.setAlpha(ghostAlpha);  
            graphics.setLineStyle(ghostLineStyle);
            graphics.setBackgroundColor(resizeCellsFeedback.hasError ? ColorConstants.red : ghostBackgroundColor);
            graphics.setForegroundColor(ghostForegroundColor);

            for (ResizingCellInsets x : resizeCellsFeedback.resizingCellInsetsSet) {
                Rectangle bounds = x.getGridCellBounds();
                if (x.cellEditPart.type == CellEditPartType.CELL_WITHOUT_GRID && x.cellEditPart.isEmpty()) {
                    // skip empty cells that have no grid
                    continue;
                }

                // A cell counts as removed when its insets collapse it, e.g. 1x1 grid bounds with
                // a width inset of -1 give width 0; its ghost then keeps the unexpanded bounds so
                // the cross marks the cell's current area.
                boolean removing = bounds.getCopy().expand(x.getInsets()).isEmpty();
                // Worked example: grid bounds (2,1,3,1) scaled by 40x20 give (80,20,120,20), then
                // the offset moves them to (90,30,120,20).
                if (!removing)
                    bounds.expand(x.getInsets());
                
                // convert from grid units using the default column width and row height
                bounds.scale(getDefaultColumnWidth(), getDefaultRowHeight());
                // fixed offset of 10
                bounds.translate(10, 10);

                // remove the padding inside the cell figure
                bounds.shrink(x.figureCellPadding, x.figureCellPadding);
                // clamp to a non-negative size
                bounds.width = Math.max(bounds.width, 0);
                // Shrinking by the padding can turn a small cell negative, which the clamps reset
                // to zero.
                bounds.height = Math.max(bounds.height, 0);
                
                // apply the feedback's own scaling
                resizeCellsFeedback.scale(bounds);
                
                // For a removed cell, twelve points trace an X whose arms are about k pixels wide,
                // inside the bounds shrunk by k on every side.
                if (removing) {
                    int k = 5;
                    PointList points = new PointList();
                    bounds = bounds.getCopy().shrink(k, k);
                    points.addPoint(bounds.getTopLeft().getCopy().translate(k, 0));
                    points.addPoint(bounds.getCenter().getCopy().translate(0, -k));

                    points.addPoint(bounds.getTopRight().getCopy().translate(-k, 0));
                    points.addPoint(bounds.getTopRight().getCopy().translate(0, k));
                    points.addPoint(bounds.getCenter().getCopy().translate(k, 0));

                    points.addPoint(bounds.getBottomRight().getCopy().translate(0, -k));
                    points.addPoint(bounds.getBottomRight().getCopy().translate(-k, 0));
                    points.addPoint(bounds.getCenter().getCopy().translate(0, k));

                    points.addPoint(bounds.getBottomLeft().getCopy().translate(k, 0));
                    points.addPoint(bounds.getBottomLeft().getCopy().translate(0, -k));
                    points.addPoint(bounds.getCenter().getCopy().translate(-k, 0));
                    points.addPoint(bounds.getTopLeft().getCopy().translate(0, k));
                    graphics.fillPolygon(points);
                    continue;
                }

                boolean drawn = false;
                // let's try to make a hole starting from excludingRectangle
                if (excludingRectangle != null && !excludingRectangle.isEmpty()) {
                    // The copy keeps the caller's rectangle unchanged.
                    excludingRectangle = excludingRectangle.getCopy();
                    Rectangle r = excludingRectangle.getCopy().intersect(bounds);
                    if (!r.isEmpty()) {
                        // paint with a hole: only the parts above and below the excluded area
                        Rectangle r1 = bounds.getCopy();
                        // r1 runs from the cell's top to the top of the overlap; for bounds y=0
                        // h=100 and overlap y=40 h=20, r1 has height 40.
                        r1.height = r.y - r1.y;
                        Rectangle r2 = bounds.getCopy();
                        // r2 runs from the bottom of the overlap to the cell's bottom; in the same
                        // example r2 starts at y=60 with height 40.
                        r2.height = r2.bottom() - r.bottom();
                        r2.y = r.bottom();
                        drawRectangle(graphics, r1);
                        drawRectangle(graphics, r2);
                        drawn = true;
                    }
                }
                if (!drawn)
                    drawRectangle(graphics, bounds);
            }
            
            // Resetting to the pushed state drops the ghost alpha, line style and colours before
            // the tooltip is drawn.
            graphics.restoreState();
            if (!resizeCellsFeedback.hasError) {
                String newToolTipText = resizeCellsFeedback.getToolTipText();             
                // Objects.equal treats two nulls as equal, so a missing text is not measured again
                // on every paint.
                if (!Objects.equal(toolTipText, newToolTipText)) {
                    toolTipText = newToolTipText;
                    // the tooltip text has changed
                    if (toolTipText != null) {
                        // compute the extent of the new text
                        textExt = EditPolicyUtility.computeToolTipTextExtension(toolTipText, ctrl);
                    } else {
                        // an invalid text extension
                        textExt = null;
                    }
                }
                // a tooltip is shown only when there is a text and its extent
                if (toolTipText != null && textExt != null)
                    EditPolicyUtility.showToolTipFigure(this, toolTipText, textExt, ctrl, graphics, viewer);
            }
        } finally {
            // The state was pushed once in paint, so it is restored and then popped here on every
            // exit path, including exceptions.
            graphics.restoreState();
            graphics.popState();
        }
    }

    protected static final void drawRectangle(Graphics graphics, Rectangle r) {
        // fill and outline a rectangle
        r = r.getCopy();
        graphics.fillRectangle(r);
        // shrink so that the outline stays inside the filled area
        int inset1 = (int)Math.floor(0.5);
        // floor(0.5) is 0 and ceil(0.5) is 1, so the origin stays put while width and height lose
        // one pixel: a 10x10 fill gets a 9x9 outline at the same corner.
        int inset2 = (int)Math.ceil(0.5);
        r.x += inset1;
        r.y += inset1;
        r.width -= inset1 + inset2;
        r.height -= inset1 + inset2;
        graphics.drawRectangle(r);
    }
}
