/*
 * Base connection figure that attaches an invisible decoration at each end. The source decoration
 * measures 5 by 10 only when the source anchor belongs to an InputPortDefinitionFigure, and the
 * target decoration does so only when the target anchor belongs to an
 * AbstractOutputPortDefinitionFigure; otherwise each is zero-sized. paint draws the normal
 * polyline, then draws a 10-pixel vertical tick across the first or last point in those same
 * cases.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.ui.figures.AbstractManhattanPolylineConnectionFigure;
import com.cyderex.ide.model.IWebMLConnection;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Color;

abstract class AbstractWebMLManhattanPolylineConnectionFigure<T extends IWebMLConnection> extends AbstractManhattanPolylineConnectionFigure<T> {
  public AbstractWebMLManhattanPolylineConnectionFigure() {
    // The decoration paints nothing; its size only reserves room at the source end where the tick
    // is drawn.
    add(new Figure() {
      @Override
      public Dimension getPreferredSize(int wHint,int hHint) {
        if (!(getSourceAnchor().getOwner() instanceof InputPortDefinitionFigure)){
          return new Dimension(0,0);
        }
        return new Dimension(5, 10);
      }
      @Override
      public void paint(Graphics graphics) {
      }
    }, new ConnectionLocator(this, ConnectionLocator.SOURCE));
    add(new Figure() {
      @Override
      public Dimension getPreferredSize(int wHint,int hHint) {
        if (!(getTargetAnchor().getOwner() instanceof AbstractOutputPortDefinitionFigure)){
          return new Dimension(0,0);
        }
        return new Dimension(5, 10);
      }
      @Override
      public void paint(Graphics graphics) {
      }
    }, new ConnectionLocator(this, ConnectionLocator.TARGET));
  }
  @Override
  public void paint(Graphics graphics) {
    super.paint(graphics);
    graphics.restoreState();
    Color oldColor = graphics.getForegroundColor();
    try {
      if (getSourceAnchor().getOwner() instanceof InputPortDefinitionFigure){
        graphics.setForegroundColor(ColorConstants.black);
        Point pt = getPoints().getFirstPoint();
        // The tick sits one pixel left of the first point and spans 5 pixels above and below it.
        graphics.drawLine(pt.getTranslated(-1, -5), pt.getTranslated(-1, 5));
      }
      if (getTargetAnchor().getOwner() instanceof AbstractOutputPortDefinitionFigure){
        graphics.setForegroundColor(WebMLFigureConstants.UNIT_FG_COLOR);
        Point pt = getPoints().getLastPoint();
        graphics.drawLine(pt.getTranslated(0, -5), pt.getTranslated(0, 5));
      }
    }finally {
      // The previous color is restored even if drawing fails.
      graphics.setForegroundColor(oldColor);
    }
  }

}
