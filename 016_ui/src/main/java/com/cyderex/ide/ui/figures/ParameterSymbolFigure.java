/*
 * Draws a small filled polygon on an action-flow connection to mark a parameter. The static block
 * builds the shared template outline and scale once, and derives the scaled size used for space
 * checks. setSymbol applies the template and scale, then adds the figure to the connection with a
 * locator. On each layout the locator calls computeCenterSegment, places the symbol at the
 * returned segment's midpoint and uses the segment start as the reference point for rotation.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.base.Preconditions;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolylineDecoration;
import org.eclipse.draw2d.RotatableDecoration;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

/**
 * This is a {@link PolylineDecoration} that is used as a symbol for parameters in {@link AbstractActionFlowFigure action flows}.<br/>
 * In particular a connection locator is provided that places the symbol on the center segment of the connection.
 *
 */
final class ParameterSymbolFigure extends PolylineDecoration {

	public static final PointList TEMPLATE = new PointList();
	private static Dimension TEMPLATE_SCALE;
	/**
	 * Scaled template size, used to test whether a segment has room for the symbol and to clamp
	 * the shifted segment start.
	 */
	private static final Dimension TEMPLATE_BOUNDS = new Dimension();
	static {
		TEMPLATE.removeAllPoints();
		if ("".equals(""))
		{
			TEMPLATE.addPoint(-1, -1);
			TEMPLATE.addPoint(1, -1);
			TEMPLATE.addPoint(0, 1);
			TEMPLATE.addPoint(-2, 1);
			TEMPLATE.addPoint(-1, -1);
			int dh2 = getDimension("ParameterSymbolFigure.DH", 9);
			int dv2 = getDimension("ParameterSymbolFigure.DV", 3);
			TEMPLATE_SCALE = new Dimension(dh2, dv2);
		}
		else
		{
			TEMPLATE.addPoint(0, 1);
			TEMPLATE.addPoint(1, 0);
			TEMPLATE.addPoint(0, -1);
			TEMPLATE.addPoint(-1, 0);
			TEMPLATE.addPoint(0, 1);
			int dh2 = getDimension("ParameterSymbolFigure.DH", 12);
			int dv2 = getDimension("ParameterSymbolFigure.DV", 3);
			TEMPLATE_SCALE = new Dimension(dh2, dv2);
		}
		// scaled size of the symbol
		Rectangle r = TEMPLATE.getBounds();
		TEMPLATE_BOUNDS.width = r.width * TEMPLATE_SCALE.width;
		TEMPLATE_BOUNDS.height = r.height * TEMPLATE_SCALE.height;
	}

	/**
	 * Reads an integer system property, used here for each scale axis. If the property is unset or
	 * not a number, the parse throws and the preferred value is kept; negative values become 0.
	 */
	private static int getDimension(String sysProp, int preferred) {
		int d = preferred;
		try {
			d = Math.max(Integer.parseInt(System.getProperty(sysProp)), 0);
		} catch (Exception e) {}
		return d;
	}

	public static final ParameterSymbolFigure setSymbol(Connection connection) {
		ParameterSymbolFigure symbol = new ParameterSymbolFigure(connection);
		symbol.setTemplate(TEMPLATE);
		symbol.setScale(TEMPLATE_SCALE.width, TEMPLATE_SCALE.height);
		ConnectionLocator locator = new ConnectionLocator(connection) {
			
			
			@Override
			public void relocate(IFigure target) {
				RotatableDecoration arrow = (RotatableDecoration)target;
				// Recomputed on every layout so the symbol follows the connection's current route;
				// with fewer than two points the symbol keeps its last placement.
				PointList segment = symbol.computeCenterSegment();
				if (segment == null) {
					return;
				}
				
				arrow.setLocation(segment.getMidpoint());
				arrow.setReferencePoint(segment.getFirstPoint());
			}
		};
		
		connection.add(symbol, locator);
		return symbol;
	}

	private final Connection fConnection;

	private ParameterSymbolFigure(Connection connection) {
		super();
		setOpaque(false);
		setFill(true);
		fConnection = Preconditions.checkNotNull(connection);
	}

	private PointList computeCenterSegment() {
		PointList pointList = fConnection.getPoints();
		// Flattened as x0, y0, x1, y1, ..., so four ints make one segment.
		int[] pts = pointList.toIntArray();
		//
		if (pts.length < 4)
			return null;
		//
		PointList pl = new PointList();
		// ----------------------------------------------------------------------------
		// center point
		// ----------------------------------------------------------------------------
		int i = pts.length / 2;
		// i is the point count. With 4 points (i=4) the segment joins points 1 and 2. With 3
		// points (i=3) a 10-pixel horizontal stub centred on point 1 is used instead.
		if (i % 2 == 0) {
			pl.addPoint(pts[i - 2], pts[i - 1]);
			pl.addPoint(pts[i], pts[i + 1]);
		} else {
			pl.addPoint(pts[i-1]-5, pts[i]);
			pl.addPoint(pts[i-1]+5, pts[i]);
		}
		
		// ----------------------------------------------------------------------------
		// central segment index
		// ----------------------------------------------------------------------------
		// ((pts.length / 2) - 1) / 2
		boolean enoughSpace = true;
		// s is the segment count. For example, 4 points give s=3 and index 1, 3 points give s=2
		// and index 0, and 2 points give s=1 and index 0.
		int s = pts.length / 2 - 1;
		int segmentIndex = s / 2;
		if (s % 2 == 0) {
			segmentIndex--;
		}
		
		// checking if the segment is long enough to show the symbol
		if (pts[0] == pts[2] && (TEMPLATE_BOUNDS.width + 30) > pl.getBounds().width) {
			enoughSpace = false;
		} else if (pts[1] == pts[3] && (TEMPLATE_BOUNDS.height + 30) > pl.getBounds().height) {
			enoughSpace = false;
		}
		// getting the first segment if there isn't enough space to show the symbol
		if (!enoughSpace) {
			// Falls back to the connection's first two points, so the symbol sits on segment 0.
			pl.removeAllPoints();
			pl.addPoint(pointList.getPoint(0));
			pl.addPoint(pointList.getPoint(1));
			segmentIndex = 0;
		}
		
		
		Preconditions.checkState(pl.size() == 2);
		// ----------------------------------------------------------------------------
		// Shift the segment start to leave the free space required by the code flow
		// ----------------------------------------------------------------------------
		Point p0 = pl.getFirstPoint();
		Point p1 = pl.getLastPoint();
		// When the code-flow figure sits on this same segment, the start moves by its required
		// free space, clamped so the scaled symbol still fits before the end. For example, from
		// x=0 to x=100 with a symbol 27 wide, a width of 40 moves the start to 40, and a width of
		// 90 stops it at 73.
		if (fConnection instanceof AbstractActionFlowFigure) {
			CodeFlowFigure codeFlowFigure = ((AbstractActionFlowFigure)fConnection).getCodeFlowFigure();
			CodeFlowFigure.Direction direction = codeFlowFigure.computeDirection();
			Dimension dim = null;
			if (direction != null && segmentIndex == direction.segmentIndex) {
				dim = codeFlowFigure.getRequiredFreeSpace();
			}
			if (dim != null && !dim.isEmpty()) {
				if (p0.x==p1.x) {
					if (p0.y<p1.y) {
						p0.y += dim.height;
						p0.y = Math.min(p0.y, p1.y-TEMPLATE_BOUNDS.height);
					} else {
						p0.y -= dim.height;
						p0.y = Math.max(p0.y, p1.y+TEMPLATE_BOUNDS.height);
					}
				} else if (p0.y==p1.y) {
					if (p0.x<p1.x) {
						p0.x += dim.width;
						p0.x = Math.min(p0.x, p1.x-TEMPLATE_BOUNDS.width);
					} else {
						p0.x -= dim.width;
						p0.x = Math.max(p0.x, p1.x+TEMPLATE_BOUNDS.width);
					}
				}
				pl.setPoint(p0, 0);
				pl.setPoint(p1, 1);
			}
		}
		Preconditions.checkState(pl.size() == 2);
		return pl;
	}

	@Override
	protected void fillShape(Graphics g) {
		g.fillPolygon(getPoints());
	}

	@Override
	public Color getLocalBackgroundColor() {
		// Filling with the foreground colour makes the polygon solid in the line's colour.
		return getForegroundColor();
	}

	public void show(boolean v) {
		setVisible(v);
	}
    
}
