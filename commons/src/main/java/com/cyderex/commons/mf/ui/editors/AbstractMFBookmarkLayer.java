package com.cyderex.commons.mf.ui.editors;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.ZoomListener;

/**
 * A layer above the diagram (not zoomed: its figures are placed in zoomed coordinates) holding small figures that
 * mark edit parts (bookmarks). The figure of an edit part that implements {@link IMFBookmarkFigureManager} creates
 * its bookmark figures and places them.
 */
public abstract class AbstractMFBookmarkLayer extends FreeformLayer {

	/** Implemented by the figures of the edit parts that carry bookmarks. */
	public interface IMFBookmarkFigureManager {

		List<AbstractMFBookmarkFigure> createMFBookmarkFigures(GraphicalEditPart child, MFScrollingGraphicalViewer viewer);

		/** The place of a bookmark figure among the bookmarks of its edit part. */
		int getBookmarkIndex(AbstractMFBookmarkFigure bookmarkFigure);

		/** Sets the bounds of the bookmark figure (layer coordinates: the zoomed diagram's). */
		void relocateBookmarkFigure(AbstractMFBookmarkFigure bookmarkFigure, MFScrollingGraphicalViewer viewer,
				boolean horizontalBarVisible, boolean verticalBarVisible);

		/** True when the layer may place the figures itself (stacked at the top right of the owner). */
		boolean hasAutomaticPlacing();
	}

	/** A bookmark: a figure bound to an edit part. */
	public abstract static class AbstractMFBookmarkFigure extends Figure {
		private final GraphicalEditPart fOwner;
		private final IMFBookmarkFigureManager fBookmarkFigureManager;
		private final MFScrollingGraphicalViewer fViewer;
		private final String fId;
		private final String fLayerName;

		public AbstractMFBookmarkFigure(GraphicalEditPart ownerEditPart, IMFBookmarkFigureManager bookmarkFigureManager,
				MFScrollingGraphicalViewer viewer, String id, String layerName) {
			fOwner = ownerEditPart;
			fBookmarkFigureManager = bookmarkFigureManager;
			fViewer = viewer;
			fId = id;
			fLayerName = layerName;
			setLayoutManager(new org.eclipse.draw2d.StackLayout());
		}

		public GraphicalEditPart getOwner() {
			return fOwner;
		}

		protected IFigure getOwnerFigure() {
			return fOwner.getFigure();
		}

		public IMFBookmarkFigureManager getBookmarkFigureManager() {
			return fBookmarkFigureManager;
		}

		public MFScrollingGraphicalViewer getViewer() {
			return fViewer;
		}

		public String getId() {
			return fId;
		}

		public String getLayerName() {
			return fLayerName;
		}

		public double getZoom() {
			return fViewer != null && fViewer.getZoomManager() != null ? fViewer.getZoomManager().getZoom() : 1.0;
		}

		/** Brings the figure up to date with its owner's state. */
		public abstract void update();

		/** The figure at a point of the layer reacting to the mouse, null if none. */
		MFBookmarkLabelWithMouseEvents findMouseLabel(int x, int y) {
			for (Object child : getChildren()) {
				if (child instanceof MFBookmarkLabelWithMouseEvents && ((IFigure) child).containsPoint(x, y)) {
					return (MFBookmarkLabelWithMouseEvents) child;
				}
			}
			return null;
		}
	}

	/** A label of a bookmark figure, drawn at the viewer's zoom. */
	public static class MFBookmarkLabel extends Label {
		protected double getZoom() {
			IFigure parent = getParent();
			while (parent != null && !(parent instanceof AbstractMFBookmarkFigure)) {
				parent = parent.getParent();
			}
			return parent == null ? 1.0 : ((AbstractMFBookmarkFigure) parent).getZoom();
		}
	}

	/** A bookmark label that answers clicks, double clicks and hovering. */
	public abstract static class MFBookmarkLabelWithMouseEvents extends MFBookmarkLabel {

		public MFBookmarkLabelWithMouseEvents() {
			addMouseListener(new MouseListener.Stub() {
				@Override
				public void mousePressed(MouseEvent me) {
					if (me.button == 1 && clickPerformed(getViewer())) {
						me.consume();
					}
				}

				@Override
				public void mouseDoubleClicked(MouseEvent me) {
					if (me.button == 1 && doubleClickPerformed(getViewer())) {
						me.consume();
					}
				}
			});
			addMouseMotionListener(new MouseMotionListener.Stub() {
				@Override
				public void mouseHover(MouseEvent me) {
					if (hoverPerformed(getViewer())) {
						me.consume();
					}
				}
			});
		}

		private MFScrollingGraphicalViewer getViewer() {
			IFigure parent = getParent();
			while (parent != null && !(parent instanceof AbstractMFBookmarkFigure)) {
				parent = parent.getParent();
			}
			return parent == null ? null : ((AbstractMFBookmarkFigure) parent).getViewer();
		}

		/** @return true when the event was used */
		public abstract boolean clickPerformed(MFScrollingGraphicalViewer viewer);

		public abstract boolean doubleClickPerformed(MFScrollingGraphicalViewer viewer);

		public abstract boolean hoverPerformed(MFScrollingGraphicalViewer viewer);
	}

	private final List<AbstractMFBookmarkFigure> fBookmarkFigures = new ArrayList<AbstractMFBookmarkFigure>();
	private MFScrollingGraphicalViewer fViewer;
	private boolean fRelocating;
	/** Owner figures moving or resizing (or the zoom changing) move their bookmarks. */
	private final FigureListener fOwnerListener = new FigureListener() {
		public void figureMoved(IFigure source) {
			if (!fRelocating) {
				relocate(fViewer);
			}
		}
	};
	private final ZoomListener fZoomListener = new ZoomListener() {
		public void zoomChanged(double zoom) {
			relocate(fViewer);
		}
	};

	public AbstractMFBookmarkLayer() {
		setLayoutManager(new FreeformLayout());
	}

	/** Whether the layer carries the bookmarks of this edit part. */
	protected abstract boolean accept(EditPart editPart);

	public List<AbstractMFBookmarkFigure> getBookmarkFigures() {
		return new ArrayList<AbstractMFBookmarkFigure>(fBookmarkFigures);
	}

	/** Rebuilds the bookmark figures of all the viewer's edit parts and places them. */
	public void refresh(MFScrollingGraphicalViewer viewer) {
		for (AbstractMFBookmarkFigure figure : fBookmarkFigures) {
			remove(figure);
			figure.getOwnerFigure().removeFigureListener(fOwnerListener);
		}
		fBookmarkFigures.clear();
		if (viewer != fViewer) {
			if (fViewer != null && fViewer.getZoomManager() != null) {
				fViewer.getZoomManager().removeZoomListener(fZoomListener);
			}
			fViewer = viewer;
			if (viewer != null && viewer.getZoomManager() != null) {
				viewer.getZoomManager().addZoomListener(fZoomListener);
			}
		}
		if (viewer == null || !isVisible()) {
			return;
		}
		for (Object o : new ArrayList<Object>(viewer.getEditPartRegistry().values())) {
			if (!(o instanceof GraphicalEditPart) || !accept((EditPart) o)) {
				continue;
			}
			GraphicalEditPart editPart = (GraphicalEditPart) o;
			if (!(editPart.getFigure() instanceof IMFBookmarkFigureManager)) {
				continue;
			}
			IMFBookmarkFigureManager manager = (IMFBookmarkFigureManager) editPart.getFigure();
			List<AbstractMFBookmarkFigure> figures = manager.createMFBookmarkFigures(editPart, viewer);
			if (figures == null) {
				continue;
			}
			for (AbstractMFBookmarkFigure figure : figures) {
				fBookmarkFigures.add(figure);
				add(figure);
				figure.getOwnerFigure().addFigureListener(fOwnerListener);
				figure.update();
			}
		}
		relocate(viewer);
	}

	/** Updates the figures in place (owner state changed, edit parts unchanged) and places them again. */
	public void update(MFScrollingGraphicalViewer viewer) {
		for (AbstractMFBookmarkFigure figure : fBookmarkFigures) {
			figure.update();
		}
		relocate(viewer);
	}

	/** Places the figures: by their manager, or stacked leftwards from the top right corner of the owner. */
	public void relocate(MFScrollingGraphicalViewer viewer) {
		if (fRelocating) {
			return;
		}
		fRelocating = true;
		try {
			doRelocate(viewer);
		} finally {
			fRelocating = false;
		}
	}

	private void doRelocate(MFScrollingGraphicalViewer viewer) {
		boolean hBar = false;
		boolean vBar = false;
		if (viewer != null && viewer.getFigureCanvas() != null) {
			hBar = viewer.getFigureCanvas().getHorizontalBar() != null && viewer.getFigureCanvas().getHorizontalBar().isVisible();
			vBar = viewer.getFigureCanvas().getVerticalBar() != null && viewer.getFigureCanvas().getVerticalBar().isVisible();
		}
		for (AbstractMFBookmarkFigure figure : fBookmarkFigures) {
			IMFBookmarkFigureManager manager = figure.getBookmarkFigureManager();
			if (manager != null && !manager.hasAutomaticPlacing()) {
				manager.relocateBookmarkFigure(figure, viewer, hBar, vBar);
			} else {
				Rectangle owner = figure.getOwnerFigure().getBounds().getCopy();
				figure.getOwnerFigure().translateToAbsolute(owner);
				translateToRelative(owner);
				int index = manager != null ? manager.getBookmarkIndex(figure) : fBookmarkFigures.indexOf(figure);
				org.eclipse.draw2d.geometry.Dimension size = figure.getPreferredSize();
				figure.setBounds(new Rectangle(owner.right() - (index + 1) * size.width, owner.y - size.height / 2,
						size.width, size.height));
			}
			setConstraint(figure, figure.getBounds().getCopy());
		}
		revalidate();
		repaint();
	}
}
