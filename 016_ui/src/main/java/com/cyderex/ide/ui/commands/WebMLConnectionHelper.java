/*
 * Computes a bendpoint for a new connection between two edit parts so that it does not overlap
 * existing connections between them. computeBendpoints first gathers the target's connections. For
 * a boundary element, it also gathers the connections of every sibling in the same container.
 * fillUsedBendpoints then matches the source's connections against that set, noting straight links
 * and existing single bendpoints. Without a straight link no bendpoint is needed. Otherwise,
 * candidates are tried on alternating sides of the line between the border points until one fits.
 * getLocation supplies those border points.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.gef.EditParts;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IBoundaryElementsContainer;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.GraphicalEditPart;

public final class WebMLConnectionHelper {
	private WebMLConnectionHelper() {
		// Only static method
	}
		
	/**
	 * Returns null or four ints: the bendpoint's x and y offsets from the source center, then from
	 * the target center; bendpointsToSkip entries must use that format joined with commas.
	 */
	public static int[] computeBendpoints(final GraphicalEditPart graphicalSource, final GraphicalEditPart graphicalTarget, final Collection<String> bendpointsToSkip) throws Throwable {
		final IFigure f1 = graphicalSource.getFigure();
		final Rectangle r1 = f1.getBounds();
		Point p1 = r1.getCenter();		
		final IFigure f2 = graphicalTarget.getFigure();		
		final Rectangle r2 = f2.getBounds();
		Point p2 = r2.getCenter();
		if(p1.equals(p2)) {
			// In this case, it is impossible to decide about the points to use
			return null;			
		}
		// Each point is where the line toward the other figure's center crosses this figure's
		// border.
		p1 = getLocation(r2.getCenter(), r1);
		p2 = getLocation(r1.getCenter(), r2);
		if(p1.equals(p2)) {
			// In this case it is not necessary to support a bendpoint
			return null;
		}

		// Here p1!=p2: both the source and the target figure are involved into the connection
		Set<ConnectionEditPart> targetConnections = Sets.newHashSet();
		targetConnections.addAll(EditParts.getSourceConnections(graphicalTarget));
		targetConnections.addAll(EditParts.getTargetConnections(graphicalTarget));
		// For a boundary element, the model is replaced by its container, so the connections of
		// every shown boundary element in it also count as target connections.
		Object temp = graphicalTarget.getModel();
		if(temp instanceof IBoundaryElement) {
			temp = ((IBoundaryElement)temp).getParentBoundaryElementsContainer();
		}
		if(temp instanceof IBoundaryElementsContainer) {
			final Map<Object, GraphicalEditPart> editPartRegistry = EditParts.getEditPartRegistry(EditParts.getViewer(graphicalTarget));
			for(final IBoundaryElement boundaryElement:((IBoundaryElementsContainer)temp).getBoundaryElementList()) {
				final GraphicalEditPart graphicalTarget2 = editPartRegistry.get(boundaryElement);
				if(graphicalTarget2==null) continue;// not shown in the diagram 
				targetConnections.addAll(EditParts.getSourceConnections(graphicalTarget2));
				targetConnections.addAll(EditParts.getTargetConnections(graphicalTarget2));
			}
		}
		boolean useStraightLine = true;			
		final Set<Point> usedBendpoints = Sets.newHashSet();				
		// Outgoing and incoming source connections are both checked; any straight two-point
		// connection to the target set means a new straight line would overlap it.
		if(!fillUsedBendpoints(usedBendpoints, EditParts.getSourceConnections(graphicalSource), targetConnections)) {
			useStraightLine = false;
		}
		if(!fillUsedBendpoints(usedBendpoints, EditParts.getTargetConnections(graphicalSource), targetConnections)) {
			useStraightLine = false;
		}
		if(useStraightLine) {
			return null;
		}

		// Now, it is certain to use a point		
		int d = 15;
		// d runs 15, -15, 30, -30, 45 and so on, so candidates alternate sides and move 15 further
		// out every second try.
		Point bendpoint = null;	
		boolean forceRepeat = false;
		do {
			forceRepeat = false;
			final PointList points = new PointList();
			points.addPoint(p1);
			points.addPoint(p2);
			bendpoint = points.getMidpoint();			
			// The offset is perpendicular to p1-p2: for p1 (0,0) and p2 (100,0), alpha is 0 and
			// the midpoint (50,0) becomes (50,15). For a vertical line the double division gives
			// an infinity, so alpha is ±π/2 and the offset is horizontal.
			final double alpha = Math.atan(-((double)p2.y-(double)p1.y)/((double)p2.x-(double)p1.x));
			final double dx = d*Math.sin(alpha); 
			final double dy = d*Math.cos(alpha); 
			bendpoint.translate((int)Math.round(dx), (int)Math.round(dy));
			if(d>0) {
				d = -d;
			} else {
				d = -d;
				d += 15;
			}
			if(bendpointsToSkip!=null && !bendpointsToSkip.isEmpty()) {
				// The candidate is encoded in the same form as the return value so it can be
				// compared with the skip list.
				int[] valuesTemp = new int[] {bendpoint.getDifference(r1.getCenter()).width, bendpoint.getDifference(r1.getCenter()).height, bendpoint.getDifference(r2.getCenter()).width, bendpoint.getDifference(r2.getCenter()).height};
				String newValue = StringUtils.join(ArrayUtils.toObject(valuesTemp), ",");
				if(bendpointsToSkip.contains(newValue)) {
					forceRepeat = true;
				}
			}
			if(!forceRepeat) {
				// The loop has no other exit: it ends only once a candidate is neither skipped nor
				// within 15 of a used bendpoint.
				forceRepeat = !isFarFrom(bendpoint, usedBendpoints);
			}
		} while(forceRepeat); 

		return new int[] {bendpoint.getDifference(r1.getCenter()).width, bendpoint.getDifference(r1.getCenter()).height, bendpoint.getDifference(r2.getCenter()).width, bendpoint.getDifference(r2.getCenter()).height};
	}

	/**
	 * Ignores connections outside the target set and those whose figure is not a Polyline. It
	 * returns false if any remaining one has exactly two points, and adds the middle point of
	 * three-point lines to usedBendpoints.
	 */
	private static boolean fillUsedBendpoints(final Set<Point> usedBendpoints, final Collection<ConnectionEditPart> connections, final Set<ConnectionEditPart> targetConnections) {
		boolean useStraightLine = true;
		for(final ConnectionEditPart editPart:connections) {
			if(!targetConnections.contains(editPart)) {
				continue;
			}
			final IFigure f = editPart.getFigure();
			if(!(f instanceof Polyline)) {
				continue;
			}
			final Polyline line = (Polyline)f;
			final PointList points = line.getPoints();
			if(points.size()==2) {
				useStraightLine = false;
			} else if(points.size()==3) {
				usedBendpoints.add(points.getPoint(1));
			}
		}
		return useStraightLine;
	}

	/**
	 * True when the candidate is at least 15 from every used point, including when the set is
	 * empty.
	 */
	private static boolean isFarFrom(final Point bendpoint, final Set<Point> usedBendpoints) {
		for(final Point point:usedBendpoints) {
			if(bendpoint.getDistance(point)<15) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Uses draw2d's shared Rectangle.SINGLETON as scratch, so rect is not modified. For rect
	 * 0,0,100,50 and reference (200,24), r is -1,-1,101,51 with center (49.5,24.5). The scale is
	 * about 0.336, which gives the border point (100,24).
	 */
	private static Point getLocation(final Point reference, final Rectangle rect) {
		final Rectangle r = Rectangle.SINGLETON;
		r.setBounds(rect);
		r.translate(-1, -1);
		r.resize(1, 1);		
		float centerX = r.x + .5f * r.width;
		float centerY = r.y + .5f * r.height;
		if (r.isEmpty() || (reference.x == (int) centerX && reference.y == (int) centerY)) {
			return new Point((int) centerX, (int) centerY);	// This avoids divide-by-zero
		}
		float dx = reference.x - centerX;
		float dy = reference.y - centerY;
		// r.w or r.h exactly 0 results in DIV by 0.
		float scale = .5f / Math.max(Math.abs(dx) / r.width, Math.abs(dy) / r.height);
		dx *= scale;
		dy *= scale;
		centerX += dx;
		centerY += dy;	
		return new Point(Math.round(centerX), Math.round(centerY));
	}	
}
