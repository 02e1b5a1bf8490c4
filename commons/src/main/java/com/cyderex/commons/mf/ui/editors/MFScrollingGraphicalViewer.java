package com.cyderex.commons.mf.ui.editors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.editparts.ScalableRootEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;

/**
 * The graphical viewer of the graph editors: zoom, auto-fit mode, and a highlight (an outline on
 * the feedback layer) of edit parts that is kept apart from the selection.
 */
public class MFScrollingGraphicalViewer extends ScrollingGraphicalViewer {

	/** How the diagram is fitted to the window when it is shown. */
	public static enum AutofitMode {
		NONE, HORIZONTAL, BOTH
	}

	private AutofitMode autofitMode = AutofitMode.NONE;

	private final String name;

	private final String primaryLayerName;

	private final int gridSpacing;

	public MFScrollingGraphicalViewer() {
		this(null, null, null, 0);
	}

	/**
	 * A named viewer (for debugging) whose primary layer is named too; with a grid spacing above
	 * zero, snapping to a grid of that spacing is on.
	 */
	public MFScrollingGraphicalViewer(String name, String primaryLayerName, Object data, int gridSpacing) {
		this.name = name;
		this.primaryLayerName = primaryLayerName;
		this.gridSpacing = gridSpacing;
		if (gridSpacing > 0) {
			setProperty(org.eclipse.gef.SnapToGrid.PROPERTY_GRID_SPACING,
					new org.eclipse.draw2d.geometry.Dimension(gridSpacing, gridSpacing));
			setProperty(org.eclipse.gef.SnapToGrid.PROPERTY_GRID_ENABLED, Boolean.TRUE);
		}
	}

	public String getName() {
		return name;
	}

	public String getPrimaryLayerName() {
		return primaryLayerName;
	}

	public int getGridSpacing() {
		return gridSpacing;
	}

	@Override
	public String toString() {
		return name != null ? name : super.toString();
	}

	private final List<EditPart> highlighted = new ArrayList<EditPart>();

	private final List<IFigure> highlightFigures = new ArrayList<IFigure>();

	public AutofitMode getAutofitMode() {
		return autofitMode;
	}

	public void setAutofitMode(AutofitMode autofitMode) {
		this.autofitMode = autofitMode == null ? AutofitMode.NONE : autofitMode;
	}

	@Override
	public FigureCanvas getFigureCanvas() {
		return super.getFigureCanvas();
	}

	public ZoomManager getZoomManager() {
		if (getRootEditPart() instanceof ScalableFreeformRootEditPart) {
			return ((ScalableFreeformRootEditPart) getRootEditPart()).getZoomManager();
		}
		if (getRootEditPart() instanceof ScalableRootEditPart) {
			return ((ScalableRootEditPart) getRootEditPart()).getZoomManager();
		}
		return (ZoomManager) getProperty(ZoomManager.class.toString());
	}

	public Collection<EditPart> getCurrentHighlightedEditParts() {
		return new ArrayList<EditPart>(highlighted);
	}

	public void showHighlightSelection(Collection<? extends EditPart> editParts) {
		hideHighlightSelection();
		IFigure layer = LayerManager.Helper.find(getRootEditPart()).getLayer(LayerConstants.FEEDBACK_LAYER);
		for (EditPart part : editParts) {
			highlighted.add(part);
			if (part instanceof GraphicalEditPart && layer != null) {
				IFigure figure = ((GraphicalEditPart) part).getFigure();
				Rectangle bounds = figure.getBounds().getCopy().expand(2, 2);
				figure.translateToAbsolute(bounds);
				layer.translateToRelative(bounds);
				RectangleFigure outline = new RectangleFigure();
				outline.setFill(false);
				outline.setLineWidth(2);
				outline.setForegroundColor(ColorConstants.orange);
				outline.setBounds(bounds);
				layer.add(outline);
				highlightFigures.add(outline);
			}
		}
	}

	public void hideHighlightSelection() {
		for (IFigure figure : highlightFigures) {
			if (figure.getParent() != null) {
				figure.getParent().remove(figure);
			}
		}
		highlightFigures.clear();
		highlighted.clear();
	}

	public void revealCurrentHighlightSelection() {
		if (!highlighted.isEmpty()) {
			reveal(highlighted.get(0));
		}
	}

	/** The zoom and scroll position of the viewer, to be restored later. */
	public MFMultiEditor.ClientAreaGraphInfo createClientAreaGraphInfo() {
		ZoomManager zoomManager = getZoomManager();
		Point location = getFigureCanvas() != null ? getFigureCanvas().getViewport().getViewLocation() : new Point();
		return new MFMultiEditor.ClientAreaGraphInfo(zoomManager != null ? zoomManager.getZoom() : 1.0, location.x,
				location.y);
	}

	public void applyClientAreaGraphInfo(MFMultiEditor.ClientAreaGraphInfo info) {
		if (info == null) {
			return;
		}
		if (getZoomManager() != null) {
			getZoomManager().setZoom(info.zoom);
		}
		if (getFigureCanvas() != null) {
			getFigureCanvas().scrollTo(info.x, info.y);
		}
	}
}
