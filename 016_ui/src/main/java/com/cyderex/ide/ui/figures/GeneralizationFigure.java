/*
 * Draws a generalization as a Manhattan-routed connection with a target arrow, dashed unless the
 * line style is solid. An update replaces the alpha state through computeMustBeHidden, and each
 * paint applies that state to the graphics before painting. paintFigureBorder and getBorderFigure
 * redraw the connection for border painting, and getBorderFigure also copies the source arrow at
 * the given zoom. Bookmark figures for debug locations are handled by a DebugLocationFigureManager
 * created with this figure.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkLayer;
import com.cyderex.commons.mf.ui.editors.MFDebugLocationLayer;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.editpolicies.ISelfBordableFigure;
import com.cyderex.commons.mf.ui.figures.CommentableFigureHelper;
import com.cyderex.commons.mf.ui.figures.FigureHelper;
import com.cyderex.commons.mf.ui.figures.IBendpointConnection;
import com.cyderex.commons.mf.ui.figures.IPolylineConnectionFigure;
import com.cyderex.ide.core.WebMLCommentProvider;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Polygon;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.RotatableDecoration;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.swt.graphics.Color;

public class GeneralizationFigure extends
		AbstractWebMLManhattanPolylineConnectionFigure<IGeneralization>
		implements MFDebugLocationLayer.IMFDebugLocationFigureManager,
		ISelfBordableFigure, IBendpointConnection, IAlphaFigure {

	/**
	 * Fill colour of the target arrow, set in the constructor.
	 */
	private static final Color BG_COLOR = new Color(null, 201, 222, 202);

	/**
	 * Null until the first update with a root element; paint skips it while it is null.
	 */
	private AlphaFigureInfoState alphaFigureInfoState;
	private final DebugLocationFigureManager breakpointFigureManager = new DebugLocationFigureManager(
			this);

	public GeneralizationFigure() {
		setUnselectedColor(ColorConstants.black);
		// The unselected colour is set first because the arrow takes its outline colour from it.
		FigureHelper.setTargetArrow(this, getUnselectedColor(), BG_COLOR);
	}

	public IFigure getContentPane() {
		return this;
	}

	@Override
	public PolygonDecoration getTargetArrow() {
		// Null when no target decoration is set or when it is not a PolygonDecoration.
		RotatableDecoration dec = getTargetDecoration();
		if (dec instanceof PolygonDecoration) {
			return (PolygonDecoration) dec;
		}
		return null;
	}

	public void dispose() {
	}

	protected final void updateManhattanPolylineConnection(IMFElement model,
			GraphicalViewer editPartViewer) {
		// Without a root element the earlier alpha state is kept.
		if (model.getRootElement() == null)
			return;
		IGeneralization generalization = (IGeneralization) model;
		computeMustBeHidden(generalization, editPartViewer);
	}

	@Override
	public void paintFigure(Graphics graphics) {
		// Other line styles are painted with DASHES inside a pushed state, so the dash setting
		// does not outlast this call.
		if (getLineStyle() == Graphics.LINE_SOLID) {
			super.paintFigure(graphics);
		} else {
			graphics.pushState();
			graphics.setLineDash(DASHES);
			super.paintFigure(graphics);
			graphics.popState();
		}
	}

	public final void initToolTip(IMFElement model) {
		CommentableFigureHelper.setCommentAsToolTip(this, model,
				WebMLElementLabelProvider.INSTANCE);
	}

	public final String getCommentXPath(IMFRootElement root) {
		return WebMLCommentProvider.INSTANCE.getGraphicalCommentXPath(root);
	}

	@Override
	public final void paint(Graphics graphics) {
		// doUpdate is an empty hook here that runs before every paint. The state is pushed so the
		// alpha changes are undone even if painting throws.
		doUpdate();
		graphics.pushState();
		try {
			if (alphaFigureInfoState != null) {
				alphaFigureInfoState.updateFigureGraphics(this, graphics);
			}
			super.paint(graphics);
		} finally {
			graphics.restoreState();
			graphics.popState();
		}
	}

	private final void computeMustBeHidden(IMFElement model,
			EditPartViewer editPartViewer) {
		alphaFigureInfoState = AlphaFigureInfoState.create(model,
				editPartViewer);
	}

	protected void doUpdate() {
	}

	@Override
	public final void paintFigureBorder(Graphics graphics) {
		graphics.pushState();

		// The connection's own line width is swapped for the current graphics width while painting
		// and restored in finally.
		float width = graphics.getLineWidth();
		float oldWidth = getLineWidth();
		try {

			if (getLocalForegroundColor() != null)
				graphics.setForegroundColor(getLocalForegroundColor());

			setLineWidth((int) width);
			paintFigure(graphics);
			// Returning to the pushed state lets the client area paint without the foreground
			// colour set above.
			graphics.restoreState();
			paintClientArea(graphics);
		} finally {
			graphics.restoreState();
			graphics.popState();

			setLineWidth((int) oldWidth);

		}

	}

	@Override
	public final PolylineConnection getBorderFigure(double zoom) {
		PolylineConnection lineFigure = super.getBorderFigure(zoom);

		// Source Arrow
		PointList sourceArrowTempPoints = new PointList();
		PointList sourceArrowPoints = null;
		// The source arrow is copied only when this figure is an IPolylineConnectionFigure that
		// has one.
		if (this instanceof IPolylineConnectionFigure) {
			PolygonDecoration sourceArrow = ((IPolylineConnectionFigure) this)
					.getSourceArrow();
			if (sourceArrow != null)
				sourceArrowPoints = sourceArrow.getPoints();

			// At other zooms each point is scaled, so zoom 2 turns (3, 4) into (6, 8). At zoom 1
			// the points are copied unchanged.
			if (zoom != 1) {
				if (sourceArrowPoints != null) {
					for (int i = 0; i < sourceArrowPoints.size(); i++) {
						PrecisionPoint point = new PrecisionPoint(
								sourceArrowPoints.getPoint(i));
						point.performScale(zoom);
						sourceArrowTempPoints.addPoint(point);
					}
				}
			} else {
				if (sourceArrowPoints != null) {
					sourceArrowTempPoints.addAll(sourceArrowPoints);
				}
			}
		}

		// The copied points become a filled polygon in the line's foreground colour and line
		// width.
		if (sourceArrowTempPoints.size() > 0) {
			_PolygonDecoration sourceArrow = new _PolygonDecoration();
			sourceArrow.setFill(true);
			sourceArrow.setForegroundColor(lineFigure.getForegroundColor());
			sourceArrow.setBackgroundColor(lineFigure.getForegroundColor());
			sourceArrow.setPoints(sourceArrowTempPoints);
			sourceArrow.setLineWidth(lineFigure.getLineWidth());
			lineFigure.setSourceDecoration(sourceArrow);
		}

		return lineFigure;
	}

	/**
	 * Decoration whose setReferencePoint does nothing, so the connection cannot rotate it and its
	 * points stay as set.
	 */
	protected final static class _PolygonDecoration extends Polygon implements
			RotatableDecoration {
		@Override
		public void setReferencePoint(Point p) {
		}
	}

	public final List<AbstractMFBookmarkLayer.AbstractMFBookmarkFigure> createMFBookmarkFigures(
			GraphicalEditPart child, MFScrollingGraphicalViewer viewer) {
		return breakpointFigureManager.createMFBookmarkFigures(child, viewer);
	}

	/**
	 * Ignores the given figure; the index comes from the manager alone.
	 */
	public final int getBookmarkIndex(
			AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure) {
		return breakpointFigureManager.getBookmarkIndex();
	}

	/**
	 * The scroll bar flags are not passed on.
	 */
	public final void relocateBookmarkFigure(
			AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure,
			MFScrollingGraphicalViewer viewer, boolean horizontalBarVisible,
			boolean verticalBarVisible) {
		breakpointFigureManager.relocateBookmarkFigure(bookmarkFigure, viewer);
	}

	public final boolean hasAutomaticPlacing() {
		return false;
	}
}
