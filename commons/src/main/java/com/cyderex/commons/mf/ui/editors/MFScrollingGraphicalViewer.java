package com.cyderex.commons.mf.ui.editors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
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
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.ui.parts.GraphicalViewerImpl;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The graphical viewer of the graph editors: zoom, auto-fit mode, and a highlight (an outline on
 * the feedback layer) of edit parts that is kept apart from the selection. It scrolls as GEF's
 * scrolling viewer does, on an {@link MFFigureCanvas}.
 */
public class MFScrollingGraphicalViewer extends GraphicalViewerImpl {

	/** Told when the auto-fit mode of the viewer changes. */
	public interface IAutofitModeChangedListener {

		void autofitModeChanged();
	}

	private final List<IAutofitModeChangedListener> autofitModeChangedListeners = new ArrayList<IAutofitModeChangedListener>();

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
		AutofitMode old = this.autofitMode;
		this.autofitMode = autofitMode == null ? AutofitMode.NONE : autofitMode;
		if (old != this.autofitMode) {
			for (IAutofitModeChangedListener listener : new ArrayList<IAutofitModeChangedListener>(
					autofitModeChangedListeners)) {
				listener.autofitModeChanged();
			}
		}
	}

	public void addAutofitModeChangedListener(IAutofitModeChangedListener listener) {
		if (!autofitModeChangedListeners.contains(listener)) {
			autofitModeChangedListeners.add(listener);
		}
	}

	public void removeAutofitModeChangedListener(IAutofitModeChangedListener listener) {
		autofitModeChangedListeners.remove(listener);
	}

	@Override
	public final Control createControl(Composite parent) {
		MFFigureCanvas canvas = new MFFigureCanvas(parent, getLightweightSystem());
		super.setControl(canvas);
		installRootFigure();
		return canvas;
	}

	/**
	 * Told of each mouse button pressed on the viewer's control (which: the button; p: the point in the
	 * control's coordinates), after the edit domain's tool has had it; nothing by default.
	 */
	public void notifyButtonDown(int which, Point p) {
	}

	@Override
	protected void hookControl() {
		super.hookControl();
		getControl().addMouseListener(new org.eclipse.swt.events.MouseAdapter() {
			@Override
			public void mouseDown(org.eclipse.swt.events.MouseEvent e) {
				notifyButtonDown(e.button, new Point(e.x, e.y));
			}
		});
	}

	public MFFigureCanvas getFigureCanvas() {
		return (MFFigureCanvas) getControl();
	}

	/** The canvas's viewport (null before the control is made). */
	public Viewport getViewport() {
		return getFigureCanvas() == null ? null : getFigureCanvas().getViewport();
	}

	/** The graph editor showing this viewer (set by the editor as a viewer property), or null. */
	public MFGraphEditor getGraphEditor() {
		Object editor = getProperty(MFGraphEditor.class.getName());
		return editor instanceof MFGraphEditor ? (MFGraphEditor) editor : null;
	}

	/** Where the mouse pointer is, in the coordinates of the diagram (scrolling and zoom undone). */
	public Point getCursorLocation() {
		Control control = getControl();
		if (control == null || control.isDisposed()) {
			return new Point(0, 0);
		}
		org.eclipse.swt.graphics.Point p = control.toControl(control.getDisplay().getCursorLocation());
		Point location = new Point(p.x, p.y);
		if (getRootEditPart() instanceof GraphicalEditPart) {
			((GraphicalEditPart) getRootEditPart()).getContentPane().translateToRelative(location);
		}
		return location;
	}

	private void installRootFigure() {
		if (getFigureCanvas() == null) {
			return;
		}
		if (getRootFigure() instanceof Viewport) {
			getFigureCanvas().setViewport((Viewport) getRootFigure());
		} else {
			getFigureCanvas().setContents(getRootFigure());
		}
	}

	@Override
	protected void setRootFigure(IFigure figure) {
		super.setRootFigure(figure);
		installRootFigure();
	}

	/**
	 * The part under the point; over the empty canvas the diagram's contents, not the root part (GEF gives the root part
	 * when no condition rejects it: the diagram's layer is hit only through its children).
	 */
	@Override
	public EditPart findObjectAtExcluding(Point location, Collection exclude, Conditional conditional) {
		EditPart part = super.findObjectAtExcluding(location, exclude, conditional);
		return part == getRootEditPart() && getContents() != null ? getContents() : part;
	}

	/** Scrolls the canvas, as little as it can, so that the part's figure (and a margin of 5) shows. */
	@Override
	public void reveal(EditPart part) {
		super.reveal(part);
		if (getFigureCanvas() == null || !(part instanceof GraphicalEditPart)) {
			return;
		}
		Viewport port = getFigureCanvas().getViewport();
		IFigure target = ((GraphicalEditPart) part).getFigure();
		Rectangle exposeRegion = target.getBounds().getCopy();
		target = target.getParent();
		while (target != null && target != port) {
			target.translateToParent(exposeRegion);
			target = target.getParent();
		}
		exposeRegion.expand(5, 5);
		Dimension viewportSize = port.getClientArea().getSize();
		Point topLeft = exposeRegion.getTopLeft();
		Point bottomRight = exposeRegion.getBottomRight().translate(viewportSize.getNegated());
		Point finalLocation = new Point();
		if (viewportSize.width < exposeRegion.width) {
			finalLocation.x = Math.min(bottomRight.x, Math.max(topLeft.x, port.getViewLocation().x));
		} else {
			finalLocation.x = Math.min(topLeft.x, Math.max(bottomRight.x, port.getViewLocation().x));
		}
		if (viewportSize.height < exposeRegion.height) {
			finalLocation.y = Math.min(bottomRight.y, Math.max(topLeft.y, port.getViewLocation().y));
		} else {
			finalLocation.y = Math.min(topLeft.y, Math.max(bottomRight.y, port.getViewLocation().y));
		}
		getFigureCanvas().scrollSmoothTo(finalLocation.x, finalLocation.y);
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

	/** Restores the zoom and scroll position of the info (null: nothing). */
	public void reveal(MFMultiEditor.ClientAreaGraphInfo info) {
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
