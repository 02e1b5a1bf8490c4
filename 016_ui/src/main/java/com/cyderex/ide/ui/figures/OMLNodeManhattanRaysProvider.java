/*
 * Chooses which side of a node figure each Manhattan-routed connection should leave or enter, as
 * UP, DOWN, LEFT or RIGHT rays. Source rays are computed first; target rays then use each
 * connection's source ray to avoid awkward turns near the other figure. Both passes read this
 * figure's bounds once and compare them with the bounds of the figure at the other end of each
 * connection, which all go through one shared decision method.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.cyderex.commons.mf.ui.editors.ManhattanRayHelper;
import com.cyderex.commons.mf.ui.editors.ManhattanRaysProvider;
import com.cyderex.commons.mf.ui.figures.FigureHelper;

import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Ray;
import org.eclipse.draw2d.geometry.Rectangle;

final class OMLNodeManhattanRaysProvider implements ManhattanRaysProvider {

	private final IFigure fFigure;

	public OMLNodeManhattanRaysProvider(IFigure figure) {
		fFigure = Preconditions.checkNotNull(figure);
	}
	
	/**
	 * Returns the rectangle of the relative <code>figure</code>. Works for Boundary elements container figures, port definition figures or regular figures.
	 * @param figure	the figure
	 * @return 			  the relative rectangle
	 */
	private static final Rectangle getFigureBounds(IFigure figure) {
		// Boundary container figures keep background bounds relative to their own location, so
		// they are moved to absolute coordinates here.
		if (figure instanceof IBoundaryElementsContainerFigure) {
			IBoundaryElementsContainerFigure<?> of = (IBoundaryElementsContainerFigure<?>)figure;
			Rectangle background = of.getBackgroundBoundsCopy();
			// Before any background bounds are stored, the figure's own bounds are used.
			return background != null ? background.translate(figure.getBounds().getLocation()) : figure.getBounds();
		} else if (figure instanceof AbstractPortDefinitionFigure) {
			// A copy of the border figure's bounds is returned, so callers can change it without
			// moving the port figure.
			return ((AbstractPortDefinitionFigure) figure)
					.getFigureForBorder().getBounds().getCopy();
		}

		// default
		return figure.getBounds();
	}

	@Override
	public Map<Connection, Ray> computePreferredSourceRays(
			List<Connection> connections, @SuppressWarnings("unused") Map<Connection, Double> valuesMap) {

		// Bounds are read lazily, once, and only if at least one connection has an owner at its
		// other end.
		Rectangle bounds = null;
		Map<Connection, Ray> result = Maps.newHashMap();
		for (Connection conn : connections) {
			// Connections whose other end is not yet attached to a figure get no entry in the
			// result map.
			IFigure targetOwner = conn.getTargetAnchor().getOwner();
			if (targetOwner == null) {
				continue;
			}
			if (bounds == null) {
				bounds = getFigureBounds(fFigure);
			}
			Rectangle targetBounds = getFigureBounds(targetOwner);
			// Copies are passed so the cached bounds stay the same for every connection.
			Ray ray = computeRay(targetBounds.getCopy(), bounds.getCopy(), true,
					null, targetOwner);
			if (ray != null) {
				result.put(conn, ray);
			}
		}
		return result;
	}

	@Override
	public Map<Connection, Ray> computePreferredTargetRays(
			List<Connection> connections, Map<Connection, Ray> preferredSourceRayMap) {

		Rectangle bounds = null;
		Map<Connection, Ray> result = Maps.newHashMap();
		for (Connection conn : connections) {
			IFigure sourceOwner = conn.getSourceAnchor().getOwner();
			if (sourceOwner == null) {
				continue;
			}
			if (bounds == null) {
				bounds = getFigureBounds(fFigure);
			}
			// May be null when the source pass produced no ray for this connection.
			Ray srcRay = preferredSourceRayMap.get(conn);
			Rectangle sourceBounds = getFigureBounds(sourceOwner);
			Ray ray = computeRay(sourceBounds.getCopy(), bounds.getCopy(), false,
					srcRay, sourceOwner);
			if (ray != null) {
				result.put(conn, ray);
			}
		}
		return result;
	}

	/**
	 * Computes the preferred ray on rectangle <i>b</i> for a connection whose
	 * other end is on rectangle <i>a</i>.
	 * 
	 * @param a
	 *            bounds of the figure at the other end of the connection
	 * @param b
	 *            bounds of this figure
	 * @param srcFlag
	 *            <code>true</code> if the source ray is computed
	 * @param srcRay
	 *            source ray, <code>null</code> if not yet computed
	 * @param figureA
	 *            the figure at the other end of the connection
	 * @return the preferred ray
	 */
	private static Ray computeRay(Rectangle a, Rectangle b, boolean srcFlag,
			Ray srcRay, IFigure figureA) {
		// A source ray may only be given when a target ray is being computed.
		if (srcRay != null) {
			Preconditions.checkArgument(!srcFlag);
		}
		Point cA = a.getCenter();
		Point cB = b.getCenter();
		int deltaY = cB.y - cA.y;
		if (srcFlag) {
			Preconditions.checkArgument(srcRay == null);
			// When a non-port target starts less than 50 pixels right of this figure's centre, the
			// connection leaves vertically toward it; for example, cB.y 100 and cA.y 60 give
			// deltaY 40, so UP.
			if (!(figureA instanceof AbstractPortDefinitionFigure)
					&& a.getLeft().x - cB.x < 50) {
				if (deltaY > 0) {
					return ManhattanRayHelper.UP;
				} else if (deltaY <= 0) {
					return ManhattanRayHelper.DOWN;
				}
			} else {
				// Otherwise the side is the edge of this figure crossed by the line between the
				// two centres: top gives UP, bottom gives DOWN.
				if (FigureHelper.computeIntersectionPoint(cA.x, cA.y, cB.x, cB.y, b.x, b.y,
						b.x + b.width, b.y) != null) {
					return ManhattanRayHelper.UP;
				} else if (FigureHelper.computeIntersectionPoint(cA.x, cA.y, cB.x, cB.y, b.x, b.y
						+ b.height, b.x + b.width, b.y + b.height) != null) {
					return ManhattanRayHelper.DOWN;
				} else if (FigureHelper.computeIntersectionPoint(cA.x, cA.y, cB.x, cB.y, b.x
						+ b.width, b.y, b.x + b.width, b.y + b.height) != null) {
					// If the right edge is crossed but a non-port target is under 40 pixels away
					// and its centre lies within 20 pixels of this figure's height, the connection
					// turns vertically instead.
					if (!(figureA instanceof AbstractPortDefinitionFigure)
							&& a.getLeft().x - b.getRight().x < 40
							&& cA.y > b.getTop().y - 20
							&& cA.y < b.getBottom().y + 20) {
						if (deltaY > 0) {
							return ManhattanRayHelper.UP;
						} else if (deltaY <= 0) {
							return ManhattanRayHelper.DOWN;
						}
					} else if (a.getTop().y > b.getBottom().y + 20) {
						return ManhattanRayHelper.DOWN;
					} else if (a.getBottom().y < b.getTop().y - 20) {
						return ManhattanRayHelper.UP;
					}
				}
			}
			// Any case not handled above leaves from the right side.
			return ManhattanRayHelper.RIGHT;
		}
		// Target side: the line between centres crosses this figure's left edge.
		if (FigureHelper.computeIntersectionPoint(cA.x, cA.y, cB.x, cB.y, b.x, b.y, b.x, b.y
				+ b.height) != null) {
			// With a gap under 40 pixels, a rightward source ray would meet this figure head-on,
			// so the end turns vertically, or stays left when both centres are level.
			if (b.getLeft().x - a.getRight().x < 40) {
				if (ManhattanRayHelper.RIGHT.equals(srcRay)) {
					if (b.getBottom().y > a.getTop().y
							|| b.getTop().y < a.getBottom().y) {
						if (deltaY > 0) {
							return ManhattanRayHelper.UP;
						} else if (deltaY < 0) {
							return ManhattanRayHelper.DOWN;
						} else if (deltaY == 0) {
							return ManhattanRayHelper.LEFT;
						}
					}
				} else if (cB.y > a.getTop().y - 20
						&& cB.y < a.getBottom().y + 20) {
					if (ManhattanRayHelper.UP.equals(srcRay)) {
						return ManhattanRayHelper.DOWN;
					} else if (ManhattanRayHelper.DOWN.equals(srcRay)) {
						return ManhattanRayHelper.UP;
					}
				}
			}
			// A rightward source ray coming from more than 30 pixels below or above this figure
			// enters from the bottom or top.
			if (ManhattanRayHelper.RIGHT.equals(srcRay)) {
				if (cA.y > b.getBottom().y + 30) {
					return ManhattanRayHelper.DOWN;
				} else if (cA.y < b.getTop().y - 30) {
					return ManhattanRayHelper.UP;
				}
			}
			return ManhattanRayHelper.LEFT;
		}
		// When the source centre is less than 50 pixels left of this figure's left edge, the end
		// is chosen by which figure is lower.
		if (b.getLeft().x - cA.x < 50) {
			if (deltaY > 0) {
				return ManhattanRayHelper.UP;
			} else if (deltaY < 0) {
				return ManhattanRayHelper.DOWN;
			} else if (deltaY == 0) {
				return ManhattanRayHelper.LEFT;
			}
		}

		// Every other case enters from the left side.
		return ManhattanRayHelper.LEFT;
	}
}
