/*
 * Draws temporary highlight boxes on a feedback layer at the spots where boundary elements could
 * go on a host figure. showFeedback creates an instance only for a non-empty position set, and
 * returns null if no box could be placed. Callers keep the instance and pass new positions and a
 * host to isChanged to learn whether they differ. dispose must be called exactly once; after that,
 * both dispose and isChanged fail their state check.
 */
package com.cyderex.ide.ui.editpolicies;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions.BoundaryElementPosition;
import com.cyderex.ide.ui.figures.IBoundaryElementsContainerFigure;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

final class BoundaryElementsFeedback {

    /**
     * Evaluates to false, so every DEBUG-guarded trace to standard error is skipped.
     */
    static final boolean DEBUG = "".equals("x");

    private boolean disposed = false;

    /**
     * Creation time in milliseconds, used only to label the instance in toString; two instances
     * made in the same millisecond share the same value.
     */
    private final long id;

    private BoundaryElementsFeedback(
            IBoundaryElementsContainerFigure<IBoundaryElement> hostFigure,
            Set<BoundaryElementPosition> positions) {
        this.id = System.currentTimeMillis();
        this.fHostFigure = Preconditions.checkNotNull(hostFigure);
        this.fPositions = Preconditions.checkNotNull(positions);
        // An empty set is rejected here; doShowFeedback filters out empty sets before it
        // constructs an instance.
        Preconditions.checkState(!this.fPositions.isEmpty());
    }

    /**
     * True before addFigures runs, and also afterwards if every position lacked a location.
     */
    private boolean isEmpty() {
        if (feedbackFigures == null || feedbackFigures.isEmpty()) {
            return true;
        }
        return false;
    }

    private void checkStatus() {
        Preconditions.checkState(!disposed);
    }

    /**
     * Removes each box from its current parent. The finally block then clears all references and
     * marks the instance disposed even if a removal throws, so a second call fails the state
     * check.
     */
    public void dispose() {
        checkStatus();
        try {
            if (DEBUG) {
                System.err.println(this + ".dispose");
            }
            if (feedbackFigures != null && !feedbackFigures.isEmpty()) {
                for (IFigure f : feedbackFigures) {
                	IFigure p = f.getParent();
                    // A box that has already been detached is skipped.
                    if (p != null) {
                        p.remove(f);
                    }
                }
            }
        } finally {
            feedbackFigures = null;
            fPositions = null;
            fHostFigure = null;
            disposed = true;
        }
    }

    /**
     * Reports a change when the host is a different object, compared by identity, or when the
     * position sets differ under Objects.equal. For the same host, {A, B} against {A, B} gives
     * false, and against {A} gives true.
     */
    public boolean isChanged(
            Set<BoundaryElementPosition> newPositions,
            IBoundaryElementsContainerFigure<IBoundaryElement> boundaryElementsContainerFigure) {
        checkStatus();
        if (boundaryElementsContainerFigure != fHostFigure) {
            return true;
        }
        if (!Objects.equal(fPositions, newPositions)) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when positions is null or empty, or when no box could be placed; the trace
     * prints a null count for a null set.
     */
    public static BoundaryElementsFeedback showFeedback(
            @Nonnull IFigure feedbackLayer,
            Set<BoundaryElementPosition> positions,
            @Nonnull IBoundaryElementsContainerFigure<IBoundaryElement> hostFigure) {
        BoundaryElementsFeedback result = doShowFeedback(feedbackLayer,
                positions, hostFigure);
        if (DEBUG) {
            System.err.println(BoundaryElementsFeedback.class.getSimpleName()
                    + ".showFeedback = " + result + "     (cnt=" + (positions != null ? positions.size() : null) + ")");
        }
        return result;
    }

    private static BoundaryElementsFeedback doShowFeedback(
            @Nonnull IFigure feedbackLayer,
            Set<BoundaryElementPosition> positions,
            @Nonnull IBoundaryElementsContainerFigure<IBoundaryElement> hostFigure) {
        if (positions != null && !positions.isEmpty()) {
            BoundaryElementsFeedback feedback = new BoundaryElementsFeedback(
                    hostFigure, positions);
            feedback.addFigures(feedbackLayer);
            // Null is returned without calling dispose; no box was added, so nothing is left on
            // the layer.
            if (feedback.isEmpty()) {
                return null;
            }
            return feedback;
        }
        return null;
    }

    /**
     * The containing Figure
     */
    private IBoundaryElementsContainerFigure<IBoundaryElement> fHostFigure;

    /**
     * The positions where to add the new feedback
     */
    private Set<BoundaryElementPosition> fPositions;

    /**
     * The feedback (highlight) figures
     */
    private Collection<IFigure> feedbackFigures;

    /**
     * Builds one 20-by-20 box per position. It runs once, right after construction, because
     * feedbackFigures must still be null.
     */
    private void addFigures(IFigure feedbackLayer) {
        Preconditions.checkNotNull(feedbackLayer);
        Preconditions.checkState(feedbackFigures == null);
        Set<IFigure> figures = Sets.newHashSet();
        Rectangle figureBounds = fHostFigure.getBounds();
        BoundaryElementsPositions elementsPositions = fHostFigure.getBoundaryElementsPositions();
        for (BoundaryElementPosition elementPosition : this.fPositions) {
            // Each location comes from the host's positions helper, relative to the host bounds; a
            // missing location is logged and that position is skipped.
            Point loc = elementsPositions.getLocation(elementPosition, figureBounds, true);
            if (loc == null) {
                Logs.logError("Missing location for " + elementPosition + " in " + figureBounds);
                continue;
            }
            // The location is an offset from the host's top-left corner. For host bounds at (100,
            // 50) and an offset of (10, 0), the box starts at (110, 50) in host coordinates.
            Rectangle rect = new Rectangle(figureBounds.x + loc.x, figureBounds.y + loc.y, 20, 20);
            // Converting to absolute coordinates and then to the layer's relative coordinates
            // places the box correctly even though the host and the feedback layer use different
            // coordinate systems.
            fHostFigure.translateToAbsolute(rect);
            feedbackLayer.translateToRelative(rect);
            IFigure f = new FeedbackFigure(rect);
            feedbackLayer.add(f);
            figures.add(f);
            if (DEBUG) {
                System.err.println("Added " + (FeedbackFigure.class.getSimpleName()) + "(" + f.getBounds() + ") for position: " + elementPosition);
            }
        }
        // Stored as an unmodifiable view; if the set is empty, isEmpty returns true.
        feedbackFigures = Collections.unmodifiableSet(figures);
    }
    
    /**
     * Cached label, built lazily on the first call to toString.
     */
    private String asString;
    private String computeAsString() {
        return getClass().getSimpleName() + "@" + id;
    }
    
    @Override
    public final String toString() {
        if (asString == null) {
            asString = computeAsString();
        }
        if (asString == null) {
            asString = super.toString();
        }
        return asString;
    }
    
	/**
	 * Box that paints a dotted outline, 2 pixels wide, inside its bounds.
	 */
	private static final class FeedbackFigure extends Figure {
		public FeedbackFigure(Rectangle rect) {
			this.setBounds(rect);
		}
		
		public void paint(Graphics graphics) {
			// Line width and style are saved here and restored in finally, so later painting with
			// the same Graphics is unaffected.
			int oldLineWidth = graphics.getLineWidth();
			int oldLineStyle = graphics.getLineStyle();
			try {
				graphics.setLineWidth(2);
				graphics.setLineStyle(Graphics.LINE_DOT);
				// Shrinking by one pixel on each side keeps the thick line inside the bounds: a
				// box at (110, 50) is drawn from (111, 51) at 18 by 18.
				Rectangle bounds = this.getBounds().getCopy().shrink(1, 1);
				graphics.drawRectangle(bounds);
			} finally {
				graphics.setLineWidth(oldLineWidth);
				graphics.setLineStyle(oldLineStyle);
			}
		}
	}

}
