package com.cyderex.commons.mf.ui.editors;

import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.editparts.GridLayer;
import org.eclipse.draw2d.FreeformLayeredPane;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayeredPane;
import org.eclipse.draw2d.ScalableFreeformLayeredPane;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.editparts.ZoomListener;

/**
 * The root edit part of the graph editors: zoomable free-form layers with an {@link MFConnectionLayer}, the debug
 * location layer above the diagram and, when the selection handler gives them, a handle and a highlight layer that
 * zoom with the diagram.
 */
public class MFScalableFreeformRootEditPart extends ScalableFreeformRootEditPart {

	/** A handle layer that zooms with the diagram. */
	public interface IHandleLayer extends IFigure {
	}

	/** A layer for highlight figures, zooming with the diagram. */
	public interface IHightlightLayer extends IFigure {
	}

	public static final String HIGHLIGHT_LAYER = "MF_HIGHLIGHT_LAYER";

	/** A grid layer that knows the root edit part (e.g. to paint per-figure extras). */
	public static class MFGridLayer extends GridLayer {
		private final MFScalableFreeformRootEditPart rootEditPart;

		public MFGridLayer(MFScalableFreeformRootEditPart rootEditPart) {
			this.rootEditPart = rootEditPart;
		}

		public MFScalableFreeformRootEditPart getScalableFreeformRootEditPart() {
			return rootEditPart;
		}

		@Override
		protected void paintGrid(Graphics g) {
			doPaintGrid(g, g.getClip(new Rectangle()), this, origin, gridX, gridY);
		}

		/** Draws the grid lines of the figure's area (the clip is the area being painted). */
		protected void doPaintGrid(Graphics g, Rectangle clip, IFigure f, Point origin, int distanceX, int distanceY) {
			FigureUtilities.paintGrid(g, f, origin, distanceX, distanceY);
		}
	}

	private final IHandleLayer handleLayer;
	private final IHightlightLayer highlightLayer;

	public MFScalableFreeformRootEditPart() {
		this(null, null);
	}

	/** The layers the selection handler gives: its grid layer, its handle and highlight layers. */
	public MFScalableFreeformRootEditPart(DefaultGraphEditorSelectionHandler handler) {
		this(handler.createHandleLayer(), handler.createHightlightLayer());
		GridLayer grid = handler.createGridLayer(this);
		IFigure defaultGrid = getLayer(GRID_LAYER);
		if (grid != null && defaultGrid != null && defaultGrid.getParent() instanceof LayeredPane) {
			LayeredPane pane = (LayeredPane) defaultGrid.getParent();
			int index = pane.getChildren().indexOf(defaultGrid);
			pane.removeLayer(defaultGrid);
			pane.add(grid, GRID_LAYER, index);
		}
	}

	public MFScalableFreeformRootEditPart(IHandleLayer handleLayer, IHightlightLayer highlightLayer) {
		// the layers are made by the super constructor: the zooming ones are put in afterwards
		this.handleLayer = handleLayer != null ? handleLayer : createHandleLayer();
		this.highlightLayer = highlightLayer != null ? highlightLayer : createHightlightLayer();
		handleLayer = this.handleLayer;
		highlightLayer = this.highlightLayer;
		IFigure defaultHandles = getLayer(LayerConstants.HANDLE_LAYER);
		if (defaultHandles != null && defaultHandles.getParent() instanceof LayeredPane
				&& (handleLayer != null || highlightLayer != null)) {
			LayeredPane layeredPane = (LayeredPane) defaultHandles.getParent();
			int index = layeredPane.getChildren().indexOf(defaultHandles);
			if (highlightLayer != null) {
				layeredPane.add(highlightLayer, HIGHLIGHT_LAYER, index);
				index++;
			}
			if (handleLayer != null) {
				layeredPane.removeLayer(defaultHandles);
				layeredPane.add(handleLayer, LayerConstants.HANDLE_LAYER, index);
			}
			if (getZoomManager() != null) {
				getZoomManager().addZoomListener(new ZoomListener() {
					public void zoomChanged(double zoom) {
						applyZoom(zoom);
					}
				});
				applyZoom(getZoomManager().getZoom());
			}
		}
	}

	/**
	 * The zooming handle layer when none is given (null: GEF's). Called while this part is
	 * constructed, so it must not use fields of a subclass.
	 */
	protected IHandleLayer createHandleLayer() {
		return null;
	}

	/** The highlight layer when none is given (null: none). Called while this part is constructed. */
	protected IHightlightLayer createHightlightLayer() {
		return null;
	}

	@Override
	protected LayeredPane createPrintableLayers() {
		FreeformLayeredPane pane = new FreeformLayeredPane();
		pane.add(new FreeformLayer(), PRIMARY_LAYER);
		pane.add(new MFConnectionLayer(), CONNECTION_LAYER);
		return pane;
	}

	@Override
	protected void createLayers(LayeredPane layeredPane) {
		super.createLayers(layeredPane);
		int index = layeredPane.getChildren().indexOf(layeredPane.getLayer(LayerConstants.HANDLE_LAYER));
		// above the diagram, below the handles; not zoomed (its figures are placed in zoomed coordinates)
		MFDebugLocationLayer layer = new MFDebugLocationLayer();
		layer.setVisible(false);
		if (index < 0) {
			layeredPane.add(layer, MFDebugLocationLayer.LAYER_ID);
		} else {
			layeredPane.add(layer, MFDebugLocationLayer.LAYER_ID, index);
		}
	}

	private void applyZoom(double zoom) {
		if (handleLayer instanceof ScalableFreeformLayeredPane) {
			((ScalableFreeformLayeredPane) handleLayer).setScale(zoom);
		}
		if (highlightLayer instanceof ScalableFreeformLayeredPane) {
			((ScalableFreeformLayeredPane) highlightLayer).setScale(zoom);
		}
	}
}
