package com.cyderex.commons.mf.ui.figures;

import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionPoint;

/** A polyline connection figure whose arrows are known and whose line can be copied for borders. */
public abstract class AbstractPolylineConnectionFigure extends PolylineConnection implements IPolylineConnectionFigure {

	private PolygonDecoration sourceArrow;

	private PolygonDecoration targetArrow;

	public void setSourceArrow(PolygonDecoration arrow) {
		this.sourceArrow = arrow;
		setSourceDecoration(arrow);
	}

	public void setTargetArrow(PolygonDecoration arrow) {
		this.targetArrow = arrow;
		setTargetDecoration(arrow);
	}

	public PolygonDecoration getSourceArrow() {
		return sourceArrow;
	}

	public PolygonDecoration getTargetArrow() {
		return targetArrow;
	}

	public PolylineConnection getBorderFigure(double zoom) {
		PolylineConnection copy = new PolylineConnection();
		PointList points = new PointList();
		PointList own = getPoints();
		for (int i = 0; i < own.size(); i++) {
			PrecisionPoint point = new PrecisionPoint(own.getPoint(i));
			point.performScale(zoom);
			points.addPoint(point.x, point.y);
		}
		copy.setPoints(points);
		copy.setLineWidth(getLineWidth());
		copy.setForegroundColor(getForegroundColor());
		return copy;
	}
}
