/*
 * Takes a snapshot of an IResizeCellsRequest to back the resize feedback figure: the viewer, the
 * source cell, the error flag and a read-only view of the insets set. The tooltip is instead read
 * from the request on each call. createFigure must be called once before getFigure or
 * getFeedbackLayerBounds. Equality looks only at the source cell, the error flag and the insets
 * set, so two snapshots with the same visible state count as equal.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;

import java.util.Collections;
import java.util.Set;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.handles.AbstractHandle;

public class ResizeCellsFeedback {

	final MFScrollingGraphicalViewer viewer;
	private final AbstractCellEditPart<? extends AbstractCellEditPart.ICellFigure<?>> sourceCellEditPart;
	private ResizeCellsFeedbackFigure figure;
	final Set<ResizingCellInsets> resizingCellInsetsSet;
	final boolean hasError;
	private Rectangle feedbackLayerBounds;
	private String asString;
	private final Supplier<String> toolTipTextSupplier;
	private final IResizeCellsRequest request;

	public ResizeCellsFeedback(IResizeCellsRequest request) {
		Preconditions.checkNotNull(request);
		this.request = request;
		viewer = request.getViewer();
		sourceCellEditPart = request.getSourceCellEditPart();
		this.hasError = request.hasError();
		// The supplier defers to the request on each call, so the text follows later changes to
		// the request.
		toolTipTextSupplier = new Supplier<String>() {

			@Override
			public String get() {
				return request.getToolTipText();
			}
		};
		Set<ResizingCellInsets> set = request.getResizingCellInsetsSet();
		if (set != null) {
			// An unmodifiable view, not a copy, so changes the request makes to its set still show
			// through. A null set becomes the empty set.
			resizingCellInsetsSet = Collections
					.unmodifiableSet(set);
		} else {
			resizingCellInsetsSet = Collections.emptySet();
		}
	}

	final Insets getInsets() {
		return new Insets(request.getInsets());
	}

	final AbstractHandle getRequestHandle() {
		return request.getRequestHandle();
	}

	final IResizeCellsRequest getRequest() {
		return request;
	}

	final String getToolTipText() {
		return toolTipTextSupplier.get();
	}

	/**
	 * Scales the given rectangle in place by the viewer's current zoom factor.
	 */
	final void scale(Rectangle bounds) {
		double zoom = viewer.getZoomManager().getZoom();
		bounds.scale(zoom);
	}

	final IFigure createFigure(Rectangle feedbackLayerBounds) {
		// A second call throws IllegalStateException. The stored layer bounds are read later
		// through getFeedbackLayerBounds, which returns a copy.
		Preconditions.checkState(figure == null, "Figure already created");
		Preconditions.checkNotNull(feedbackLayerBounds);
		this.feedbackLayerBounds = feedbackLayerBounds;
		figure = doCreateFigure(this);
		return getFigure();
	}

	ResizeCellsFeedbackFigure doCreateFigure(
			ResizeCellsFeedback resizeCellsFeedback) {
		return new ResizeCellsFeedbackFigure(resizeCellsFeedback);
	}

	final Rectangle getFeedbackLayerBounds() {
		return feedbackLayerBounds.getCopy();
	}

	final IFigure getFigure() {
		// Throws NullPointerException until createFigure has run.
		Preconditions.checkNotNull(figure, new StringBuilder(
				String.valueOf(ResizeCellsFeedbackFigure.class.getSimpleName()))
				.append(" " + "not created yet").toString());
		return figure;
	}

	@Override
	public final int hashCode() {
		// All instances share one hash code, which agrees with equals whatever fields it compares.
		return ResizeCellsFeedback.class.hashCode();
	}

	@Override
	public final boolean equals(Object obj) {
		if (!(obj instanceof ResizeCellsFeedback)) {
			return false;
		}
		ResizeCellsFeedback other = (ResizeCellsFeedback) obj;
		// The source cell is compared by identity, and the insets sets by their own equals.
		if (other.sourceCellEditPart != sourceCellEditPart) {
			return false;
		}
		if (other.hasError != hasError) {
			return false;
		}
		if (!Objects.equal(other.resizingCellInsetsSet, resizingCellInsetsSet)) {
			return false;
		}
		return true;
	}

	public final void dispose() {

	}

	@Override
	public final String toString() {
		// The string is built on first use and cached. Each insets entry appears on its own line
		// below the class name.
		if (asString == null) {
			asString = computeString();
			if (asString == null) {
				asString = super.toString();
			}
		}
		return asString;
	}

	private String computeString() {
		StringBuilder sb = new StringBuilder(
				ResizeCellsFeedback.class.getSimpleName());
		if (!resizingCellInsetsSet.isEmpty()) {
			sb.append('\n');
		}
		sb.append(Joiner.on('\n').join(resizingCellInsetsSet));
		return sb.toString();
	}
}
