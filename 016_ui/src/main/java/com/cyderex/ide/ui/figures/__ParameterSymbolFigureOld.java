/*
 * Draws a small parallelogram centered on a connection's midpoint. The constructor is private, and
 * setSymbol creates the figure with PREFERRED_DIM, attaches a midpoint locator that centers it,
 * and adds it to the connection. Each fill and outline recomputes the four corners from the
 * current bounds into a shared static PointList. show switches the figure between its fixed size
 * and zero size.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.base.Preconditions;
import com.cyderex.commons.startup.commons.MFDebugHelper;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

/**
 * Parallelogram symbol placed at the midpoint of a connection.
 *
 */
final class __ParameterSymbolFigureOld extends Shape implements PositionConstants {

	/**
	 * This list is shared by all instances and is overwritten on every getShapePoints call.
	 */
	private static PointList POINTS_SINGLETON = new PointList();
	private final Dimension fSize;
	
	private static final Dimension NONE = new Dimension();

	/**
	 * The default is 25 by 8 and can be overridden by the ParameterSymbolFigure.width and .height
	 * system properties. A negative value is raised to 0, and a missing or non-numeric value
	 * throws, is caught, and leaves the default in place.
	 */
	public static final Dimension PREFERRED_DIM = new Dimension(25, 8);
	static {
		// optional size overrides from system properties
		try {
			PREFERRED_DIM.width = Math.max(
					Integer.parseInt(System.getProperty("ParameterSymbolFigure"+".width")),
					0);
		} catch (Exception ex) {}
		try {
			PREFERRED_DIM.height = Math.max(
					Integer.parseInt(System.getProperty("ParameterSymbolFigure"+".height")),
					0);
		} catch (Exception ex) {}
	}
	
	public static final __ParameterSymbolFigureOld setSymbol(Connection connection) {
		// This is the same Dimension object as PREFERRED_DIM, not a copy, so every symbol shares
		// it as its fixed size.
		final Dimension parameterSymbolDimension = PREFERRED_DIM;
		if ("".equals("xxx")) {
			MFDebugHelper.printOutPending();
			parameterSymbolDimension.width = 25;
			parameterSymbolDimension.height = 8;
		}

		ConnectorMidpointLocator locator = new ConnectorMidpointLocator(connection, 0) {
			@Override
	        protected Rectangle getNewBounds(
		    		   Dimension childSize, 
	    		   Point preferredMidpoint) {
		    	Dimension prefSize = parameterSymbolDimension;
		    	Point prefMidpoint = preferredMidpoint;

		        // center the symbol on the midpoint
		        Rectangle bounds = new Rectangle(prefMidpoint, childSize);
		        // With the midpoint at (100, 50) and a 25 by 8 size, the location becomes (88,
		        // 46); the bounds keep childSize as their size.
		        Point figurePoint = new Point(prefMidpoint.x - prefSize.width / 2,
	    									prefMidpoint.y - prefSize.height / 2);
		        bounds.setLocation(figurePoint);
		        return bounds;
	        }
	    };

		__ParameterSymbolFigureOld symbol = new __ParameterSymbolFigureOld(parameterSymbolDimension);
		
		// With the default size, the distances are 12 and 4.
		locator.setUDistance(parameterSymbolDimension.width/2);
		locator.setVDistance(parameterSymbolDimension.height/2);
		
		locator.setRelativePosition(PositionConstants.CENTER);
		connection.add(symbol, locator);
		
		return symbol;
		
	}
	
	private __ParameterSymbolFigureOld(Dimension size) {
		super();
		
		this.setOpaque(true);
		
		// The size must not be null; preferred, minimum and maximum sizes are all set to it, so
		// layouts cannot resize the figure.
		this.fSize = Preconditions.checkNotNull(size);
		this.setPreferredSize(fSize);
		this.setMinimumSize(fSize);
		this.setMaximumSize(fSize);
	}

	private PointList getShapePoints() {
		// Rectangle.SINGLETON is a shared scratch rectangle that is used here only to find the
		// center.
		Rectangle r = Rectangle.SINGLETON;
		r.setBounds(getBounds());

        int centerX = r.getCenter().x;
        int centerY = r.getCenter().y;

        // For a width of 25 and a height of 8, this gives 5, 11 and 3. The corners are then
        // (cx-11, cy+3), (cx+5, cy+3), (cx+11, cy-3) and (cx-5, cy-3), a parallelogram whose top
        // edge is shifted right.
        int widthA = (fSize.width-2) / 4;
        int widthB = (fSize.width-2) / 2;
        int height = (fSize.height-2) / 2;

        POINTS_SINGLETON.removeAllPoints();
        POINTS_SINGLETON.addPoint(centerX-widthB, centerY+height);
        POINTS_SINGLETON.addPoint(centerX+widthA, centerY+height);
        POINTS_SINGLETON.addPoint(centerX+widthB, centerY-height);
        POINTS_SINGLETON.addPoint(centerX-widthA, centerY-height);
        return POINTS_SINGLETON;
	}

    protected void fillShape(Graphics graphics) {
        graphics.fillPolygon(getShapePoints());
    }

    protected void outlineShape(Graphics graphics) {
        graphics.drawPolygon(getShapePoints());
    }

    /**
     * Returning the foreground color makes the fill the same color as the outline.
     */
    public Color getLocalBackgroundColor() {
       	return getForegroundColor();
    }

	/**
	 * Hiding does not call setVisible; it sets all three sizes to 0 by 0 so that layouts give the
	 * figure no space.
	 */
	public void show(boolean visible) {
		if (visible) {
			this.setPreferredSize(fSize);
			this.setMinimumSize(fSize);
			this.setMaximumSize(fSize);
		} else {
			this.setPreferredSize(NONE);
			this.setMinimumSize(NONE);
			this.setMaximumSize(NONE);
		}

	}   


}// __ParameterSymbolFigureOld
