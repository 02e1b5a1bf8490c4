/*
 * Draws a green highlight over a diagram element or connection when it matches the debug location
 * selected in the multi-page editor. updateBreakpoint reads the selected web location from the
 * editor's debug location manager and compares it with the owner model's XPath. For connection
 * figures it also copies the points and target arrow, scaled by zoom, and hands the result to the
 * inner label. That label paints either a thick polyline with an enlarged arrowhead or a border
 * around the owner figure. While the location does not match, getBounds reports zero size.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkLayer;
import com.cyderex.commons.mf.ui.editors.IMFDebugLocationManager;
import com.cyderex.commons.mf.ui.editors.MFDebugLocationLayer;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.editpolicies.ISelfBordableFigure;
import com.cyderex.commons.mf.ui.figures.AbstractPolylineConnectionFigure;
import com.cyderex.commons.mf.ui.figures.IPolylineConnectionFigure;
import com.cyderex.ide.debug.core.model.WebDebugLocation;
import com.cyderex.ide.model.IDataFlow;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Color;

public final class WebMLDebugLocationBorderFigure extends MFDebugLocationLayer.MFDebugLocationFigure {
	/**
	 * Pure green, created with a null device.
	 */
	private static final Color COLOR = new Color(null, 0, 255, 0);

	private final DebugLocationBookmarkBorder bookmarkBorder = new DebugLocationBookmarkBorder();
	
	public WebMLDebugLocationBorderFigure(GraphicalEditPart ownerEditPart, AbstractMFBookmarkLayer.IMFBookmarkFigureManager bookmarkFigureManager, MFScrollingGraphicalViewer viewer) {
		// The border label is the only child; both are non-opaque, so only the strokes drawn in
		// paint are visible.
		super(ownerEditPart, bookmarkFigureManager, viewer, "WEBML_DEBUG_LOCATION_BORDER_FIGURE", "Debug Location Layer");
		add(bookmarkBorder);
		bookmarkBorder.setOpaque(false);
		setOpaque(false);
	}

	@Override
	protected IFigure getOwnerFigure() {
		return super.getOwnerFigure();
	}

	public final DebugLocationBookmarkBorder getBookmarkBorder() {
		return bookmarkBorder;
	}
	
	public boolean isEnableFindMethod() {
		return false;
	}
	
	/**
	 * Works on a copy and zeroes width and height while the label's state is off, so the figure
	 * occupies no area unless its element is the selected location.
	 */
	@Override
	public Rectangle getBounds() {
		final Rectangle bounds = super.getBounds().getCopy();
		if (!bookmarkBorder.state) {
			bounds.height = 0;
			bounds.width = 0;
		}
		return bounds;
	}
	
	protected final void updateBreakpoint() {
		// Returns without touching the label when the viewer, graph editor, multi-editor or layer
		// info set is missing, so the previous highlight stays.
		if(getViewer() == null || getViewer().getGraphEditor() == null)
			return;
		
		final MFMultiEditor multiEditor = getViewer().getGraphEditor().getMultiEditor();
		final MFDebugLocationLayer.MFDebugLocationLayerInfoSet debugLocationLayerInfoSet = multiEditor!=null?multiEditor.getDebugLocationLayerInfoSet():null;

		if (debugLocationLayerInfoSet == null) {
			return;
		}

		final IMFDebugLocationManager debugLocationManager = multiEditor.getDebugLocationManager();
		
		final Object model = getOwner().getModel();
		
		boolean state = false;
		String location = null;
		PointList pointList = null;
		PointList arrowPointList = null; 
		float[] dash = null;
		// Models that are not elements leave state false and all geometry null, which clears the
		// highlight.
		if (model instanceof IMFElement) {
			location = ((IMFElement)model).getXPath();
			WebDebugLocation webLocation = (WebDebugLocation) debugLocationManager.getSelectedWebLocation();
			// Matching is exact string equality between the element's XPath and the selected
			// location.
			state = webLocation != null && location.equals(webLocation.location);
			
			final IFigure figure = getOwner().getFigure();
			if (figure instanceof IPolylineConnectionFigure) {
				final double zoom = getViewer().getZoomManager().getZoom();
				final IPolylineConnectionFigure conn = (IPolylineConnectionFigure) figure;
				
				// Points are copied before scaling so the connection's own geometry is left alone;
				// at zoom 2, point (10,5) becomes (20,10).
				pointList = conn.getPoints().getCopy();
				pointList.performScale(zoom);
				
				PolygonDecoration polygonDecoration = conn.getTargetArrow();
				arrowPointList = polygonDecoration.getPoints().getCopy();
				arrowPointList.performScale(zoom);

				// Data flows are drawn dashed like their connection.
				if (model instanceof IDataFlow) {
					dash = AbstractPolylineConnectionFigure.DASHES_AS_FLOAT;
				}
			}
		}
		bookmarkBorder.update(state, location, pointList, arrowPointList, dash);
	}

	/**
	 * Holds the last state and geometry passed by updateBreakpoint and paints from them.
	 */
	final class DebugLocationBookmarkBorder extends AbstractMFBookmarkLayer.MFBookmarkLabel {
		private boolean state;
		private PointList pointList;
		private PointList arrowPointList;
		private float[] dash;
		
		public String location;
		
		public DebugLocationBookmarkBorder() {
			setIcon(MFImages.get(MFImages.Key.BLANK));
		}

		@Override
		public void paint(Graphics graphics) {
			graphics.pushState();
			try {
				graphics.setForegroundColor(WebMLDebugLocationBorderFigure.COLOR);
				graphics.setBackgroundColor(graphics.getForegroundColor());
				double zoom =  getZoom();
				double zoomInv =  1.0/zoom;
				// A non-null dash selects a custom line style, but the pattern passed is the
				// connection's own dash constant, not the stored array.
				if(dash != null) {
					graphics.setLineStyle(Graphics.LINE_CUSTOM);
				} else {
					graphics.setLineStyle(Graphics.LINE_SOLID);
				}
				graphics.setLineDash(dash == null ? null : AbstractPolylineConnectionFigure.DASHES);
				// Connections get a 4-pixel polyline; the arrow is shifted so its bounds center
				// sits at the origin, the graphics move to that center and scale by 1.6, so the
				// arrowhead grows around its own center.
				if(pointList != null) {
					graphics.setLineWidth(4);
					graphics.drawPolyline(pointList);
					if(arrowPointList!=null) {
						PointList ptList = arrowPointList.getCopy();
						Point offset = ptList.getBounds().getCenter().getCopy();
						ptList.translate(offset.getCopy().negate());
						graphics.translate(offset.getCopy());
						graphics.scale(1.6);
						graphics.fillPolygon(ptList);
					}
				} else {
					// A self-bordering owner paints its own border at line width 5/zoom, offset by
					// 1/zoom; both are truncated to int, so at zoom 2 the width is 2 and the
					// offset 0. Other owners get a 7-pixel rectangle inset by the truncated zoom
					// on each side.
					final IFigure f = WebMLDebugLocationBorderFigure.this.getOwnerFigure();
					if (f instanceof ISelfBordableFigure) {
						final ISelfBordableFigure sbf = (ISelfBordableFigure) f;
						graphics.setLineWidth((int) (5*zoomInv));
						graphics.scale(zoom);
						graphics.translate((int)(1*zoomInv),(int)(1*zoomInv));
						sbf.paintFigureBorder(graphics);
					} else {
						graphics.setLineWidth(7);
						final Rectangle bounds = getBounds().getCopy();
						bounds.shrink((int) zoom, (int) zoom);
						graphics.drawRectangle(bounds);
					}
				}
			} catch(Throwable e) {
				// Any failure while painting is logged and swallowed, and the graphics state is
				// restored either way.
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			} finally {
				graphics.restoreState();
				graphics.popState();
			}
		}
		
		/**
		 * Only stores the values; it does not request a repaint.
		 */
		private void update(boolean state, String location, PointList pointList, PointList arrowPointList, float[] dash) {
			this.state = state;
			this.location = location;
			this.pointList = pointList;
			this.arrowPointList = arrowPointList;
			this.dash = dash;
		}
		
		@Override
		public String toString() {
			// Produces text such as ownerId.DebugLocationBookmarkBorder.location=ON.
			final StringBuilder builder = new StringBuilder();
			builder.append(WebMLDebugLocationBorderFigure.this.getId()).append('.').append(DebugLocationBookmarkBorder.class.getSimpleName())
					.append('.').append(location).append('=').append(state ? "ON":"OFF");
			return builder.toString();
		}
	}
}
