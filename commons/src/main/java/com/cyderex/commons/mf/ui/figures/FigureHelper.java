package com.cyderex.commons.mf.ui.figures;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionLayer;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Display;

/** Geometry and drawing helpers of the diagram figures. */
public final class FigureHelper {

	private FigureHelper() {
	}

	/**
	 * The point where segment (x1,y1)-(x2,y2) crosses segment (x3,y3)-(x4,y4); null when they do not cross (parallel
	 * segments included).
	 */
	public static Point computeIntersectionPoint(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		long d = (long) (x1 - x2) * (y3 - y4) - (long) (y1 - y2) * (x3 - x4);
		if (d == 0) {
			return null;
		}
		double t = ((double) (x1 - x3) * (y3 - y4) - (double) (y1 - y3) * (x3 - x4)) / d;
		double u = -((double) (x1 - x2) * (y1 - y3) - (double) (y1 - y2) * (x1 - x3)) / d;
		if (t < 0 || t > 1 || u < 0 || u > 1) {
			return null;
		}
		return new Point((int) Math.round(x1 + t * (x2 - x1)), (int) Math.round(y1 + t * (y2 - y1)));
	}

	/** The first crossing of segment from-to with the closed polygon, the one nearest to from; null if none. */
	public static Point computeIntersectionPoint(Point from, Point to, PointList polygon) {
		Point best = null;
		double bestDistance = Double.MAX_VALUE;
		int n = polygon.size();
		for (int i = 0; i < n; i++) {
			Point a = polygon.getPoint(i);
			Point b = polygon.getPoint((i + 1) % n);
			Point p = computeIntersectionPoint(from.x, from.y, to.x, to.y, a.x, a.y, b.x, b.y);
			if (p != null) {
				double distance = p.getDistance(from);
				if (distance < bestDistance) {
					bestDistance = distance;
					best = p;
				}
			}
		}
		return best;
	}

	/** Gives the connection a filled arrow head at its target. */
	public static void setTargetArrow(PolylineConnection connection, Color foreground, Color background) {
		PolygonDecoration arrow = new PolygonDecoration();
		arrow.setForegroundColor(foreground);
		arrow.setBackgroundColor(background);
		arrow.setLineWidth(connection.getLineWidth());
		connection.setTargetDecoration(arrow);
	}

	/** A connection that starts and ends on the same figure. */
	public static boolean isLoopConnection(Connection connection) {
		return connection != null && connection.getSourceAnchor() != null && connection.getTargetAnchor() != null
				&& connection.getSourceAnchor().getOwner() != null
				&& connection.getSourceAnchor().getOwner() == connection.getTargetAnchor().getOwner();
	}

	/** The connection layer among the figure, its ancestors and their descendants; null if none. */
	public static ConnectionLayer findConnectionLayer(IFigure figure) {
		IFigure top = figure;
		while (top != null && top.getParent() != null) {
			if (top instanceof ConnectionLayer) {
				return (ConnectionLayer) top;
			}
			top = top.getParent();
		}
		return findConnectionLayerBelow(top);
	}

	private static ConnectionLayer findConnectionLayerBelow(IFigure figure) {
		if (figure == null) {
			return null;
		}
		if (figure instanceof ConnectionLayer) {
			return (ConnectionLayer) figure;
		}
		for (Object child : figure.getChildren()) {
			ConnectionLayer layer = findConnectionLayerBelow((IFigure) child);
			if (layer != null) {
				return layer;
			}
		}
		return null;
	}

	public static Insets getUniformInsets(int width) {
		return new Insets(width, width, width, width);
	}

	/**
	 * The text drawn into a new image (the caller disposes it), background transparent where the background color is
	 * null. alpha: the opacity of the whole image (0-255).
	 */
	public static Image createTextAsImage(String text, Font font, Color foreground, Color background, Device device,
			int alpha) {
		Device dev = device != null ? device : Display.getCurrent();
		GC measure = new GC(dev);
		org.eclipse.swt.graphics.Point size;
		try {
			measure.setFont(font);
			size = measure.textExtent(text);
		} finally {
			measure.dispose();
		}
		Image image = new Image(dev, Math.max(1, size.x), Math.max(1, size.y));
		RGB key = null;
		GC gc = new GC(image);
		try {
			gc.setFont(font);
			if (background != null) {
				gc.setBackground(background);
				gc.fillRectangle(0, 0, size.x, size.y);
			} else {
				key = gc.getBackground().getRGB();
				gc.fillRectangle(0, 0, size.x, size.y);
			}
			if (foreground != null) {
				gc.setForeground(foreground);
			}
			gc.drawText(text, 0, 0, background == null);
		} finally {
			gc.dispose();
		}
		ImageData data = image.getImageData();
		setAlpha(data, key, alpha);
		image.dispose();
		return new Image(dev, data);
	}

	/** Sets the opacity of the image data, its pixels of the key color (when not null) made transparent. */
	private static void setAlpha(ImageData data, RGB key, int alpha) {
		int opacity = Math.max(0, Math.min(255, alpha));
		if (key != null) {
			int keyPixel = data.palette.getPixel(key);
			data.alphaData = new byte[data.width * data.height];
			for (int y = 0; y < data.height; y++) {
				for (int x = 0; x < data.width; x++) {
					data.alphaData[y * data.width + x] = (byte) (data.getPixel(x, y) == keyPixel ? 0 : opacity);
				}
			}
		} else {
			data.alpha = opacity;
		}
	}

	/** Like {@link #createTextAsImage} with the text turned 90 degrees counter-clockwise (reading upwards). */
	public static Image createRotatedText(String text, Font font, Color foreground, Color background, Device device,
			int alpha) {
		Image horizontal = createTextAsImage(text, font, foreground, background, device, 255);
		Device dev = horizontal.getDevice();
		try {
			org.eclipse.swt.graphics.Rectangle b = horizontal.getBounds();
			Image rotated = new Image(dev, b.height, b.width);
			RGB key = null;
			GC gc = new GC(rotated);
			Transform transform = new Transform(dev);
			try {
				if (background != null) {
					gc.setBackground(background);
					gc.fillRectangle(0, 0, b.height, b.width);
				} else {
					key = gc.getBackground().getRGB();
					gc.fillRectangle(0, 0, b.height, b.width);
				}
				transform.translate(0, b.width);
				transform.rotate(-90);
				gc.setTransform(transform);
				gc.drawImage(horizontal, 0, 0);
			} finally {
				transform.dispose();
				gc.dispose();
			}
			ImageData data = rotated.getImageData();
			setAlpha(data, key, alpha);
			rotated.dispose();
			return new Image(dev, data);
		} finally {
			horizontal.dispose();
		}
	}

}
