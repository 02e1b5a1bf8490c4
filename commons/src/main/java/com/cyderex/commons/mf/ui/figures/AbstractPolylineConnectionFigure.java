package com.cyderex.commons.mf.ui.figures;

import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionPoint;

/** A polyline connection figure whose arrows are known and whose line can be copied for borders. */
public abstract class AbstractPolylineConnectionFigure extends PolylineConnection implements IPolylineConnectionFigure {

	/** Whether the connections take their hit tolerance from the modeling preference. */
	public static final boolean ENABLE_CUSTOM_TOLERANCE = true;

	/** The preference (of the framework's UI plug-in) holding the hit tolerance of connections. */
	public static final String TOLERANCE_PREFERENCE = "MODELING_CONNECTION_INTERACTION_TOLERANCE";

	/** The dash pattern of dashed connections. */
	public static final int[] DASHES = { 4, 3 };

	public static final float[] DASHES_AS_FLOAT = { 4f, 3f };

	private float[] lineDash;

	private org.eclipse.swt.graphics.Color unselectedColor;

	/** The model id of the connection's element, set when the figure is updated from it. */
	protected String modelId;

	public AbstractPolylineConnectionFigure() {
		updateTolerance();
	}

	/** Sets the hit tolerance from the modeling preference (when it is set). */
	public void updateTolerance() {
		com.cyderex.commons.mf.ui.MFUIPlugin plugin = com.cyderex.commons.mf.ui.MFUIPlugin.getDefault();
		if (ENABLE_CUSTOM_TOLERANCE && plugin != null) {
			int tolerance = plugin.getPreferenceStore().getInt(TOLERANCE_PREFERENCE);
			if (tolerance > 0) {
				setTolerance(tolerance);
			}
		}
	}

	/** A dash pattern for the line; null: solid. */
	public void setLineDash(float[] dash) {
		this.lineDash = dash;
		repaint();
	}

	@Override
	protected void outlineShape(org.eclipse.draw2d.Graphics graphics) {
		if (lineDash != null) {
			int[] dash = new int[lineDash.length];
			for (int i = 0; i < dash.length; i++) {
				dash[i] = Math.max(1, Math.round(lineDash[i]));
			}
			graphics.setLineStyle(org.eclipse.swt.SWT.LINE_CUSTOM);
			graphics.setLineDash(dash);
		}
		super.outlineShape(graphics);
	}

	/** The colour of the connection when it is not selected. */
	public void setUnselectedColor(org.eclipse.swt.graphics.Color unselectedColor) {
		this.unselectedColor = unselectedColor;
	}

	public org.eclipse.swt.graphics.Color getUnselectedColor() {
		return unselectedColor;
	}

	public String getModelId() {
		return modelId;
	}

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
