/*
 * Base draw2d figure for WebML nodes that shows comments, snaps its content pane to a 5-pixel
 * grid, routes hit-testing to boundary element figures on its edge, and hands bookmark placement
 * to a helper. updateFigure is the entry point: it stores the model, binds the viewer once, builds
 * the title and content pane on first use, then calls the subclass's updateWebFigure.
 * getContentPane builds the same structure on demand. Moving the figure refreshes the
 * boundary-element container figures linked to it, and paint applies the alpha state set by
 * computeMustBeHidden.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.gef.EditParts;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkLayer;
import com.cyderex.commons.mf.ui.editors.MFDebugLocationLayer;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.editpolicies.ISelfBordableFigure;
import com.cyderex.commons.mf.ui.figures.AbstractCommentableNodeFigure;
import com.cyderex.commons.mf.ui.figures.CommentableFigureHelper;
import com.cyderex.commons.mf.ui.figures.IGridableFigure;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.WebMLCommentProvider;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IBoundaryElementsContainer;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.AbstractBackground;
import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.TreeSearch;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

/**
 * Base class for WebML node figures that show comments and whose content pane is sized to fit the grid.
 * 
 * @param <T> Model type of the figure subclass.
 * @see AbstractCommentableNodeFigure
 */
abstract class AbstractWebMLNodeGridableFigure<T extends IWebMLElement> extends AbstractCommentableNodeFigure implements IAlphaFigure,
MFDebugLocationLayer.IMFDebugLocationFigureManager, IGridableFigure, ISelfBordableFigure {
	/**
	 * Replaced on each computeMustBeHidden call; while null, paint draws the figure without any
	 * alpha adjustment.
	 */
	private IAlphaFigure.AlphaFigureInfoState alphaFigureInfoState;

	/**
	 * Gets this figure at construction; the three bookmark methods at the end of the class only
	 * forward to it.
	 */
	private final DebugLocationFigureManager breakpointFigureManager = new DebugLocationFigureManager(this);
	private String modelId;
	private T model;
	/**
	 * Bound by the first updateFigure call; later calls must pass the same viewer instance or
	 * checkArgument throws.
	 */
	private MFScrollingGraphicalViewer viewer;
	private String asString;

	/**
	 * Create a new figure that uses the passed bgColor as background color.
	 * 
	 * @param bgColor
	 */
	public AbstractWebMLNodeGridableFigure(final Color bgColor) {
		super(bgColor);
		// Any move of this figure re-runs updateFigure on the container figures whose boundary
		// elements touch it, so they follow the move.
		addFigureListener(new FigureListener() {
			@Override
			public void figureMoved(final IFigure source) {
				updateBoundaryEventsContainerFigures(source);
			}
		});
	}

	@Override
	public IFigure findFigureAt(final int x, final int y, final TreeSearch search) {
		// Points outside this figure are rejected before any child is searched.
		if (!containsPoint(x, y)) {
			return null;
		}
		try {
			// A point inside this figure but outside the border figure's bounds can only hit a
			// boundary element figure, and only when this figure is a boundary element container;
			// in every other case the search ends with null.
			if (!getFigureForBorder().getBounds().contains(x, y)) {
				if (this instanceof IBoundaryElementsContainerFigure) {
					final IFigure child = findDescendantAtExcludingBoundaryElementFigures(x, y, search);
					if (child == null) {
						return null;
					} else {
						return child;
					}
				} else {
					return null;
				}
			}
		} catch (final Exception exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
		// A pruned figure hides itself and all of its descendants from this search.
		if (search.prune(this)) {
			return null;
		}

		// Children are tried before this figure, so the topmost nested figure wins the hit.
		final IFigure child = findDescendantAtExcluding(x, y, search);
		if (child != null) {
			return child;
		}

		// Only when no child matched is this figure itself offered to the search.
		if (search.accept(this)) {
			return this;
		}
		return null;
	}

	/**
	 * Translates the point into local coordinates, rejects it outside the client area, then asks
	 * each boundary element's figure in list order; the first visible figure that returns a hit
	 * wins. The model must be an IBoundaryElementsContainer, and each of its boundary elements
	 * needs a registered edit part.
	 */
	private IFigure findDescendantAtExcludingBoundaryElementFigures(final int x, final int y, final TreeSearch search) {
		final Point pt = new Point();
		pt.setLocation(x, y);
		translateFromParent(pt);
		if (!getClientArea(Rectangle.SINGLETON).contains(pt)) {
			return null;
		}
		final int xx = pt.x;
		final int yy = pt.y;
		final IBoundaryElementsContainer model = (IBoundaryElementsContainer) getModel();
		final Map<Object, GraphicalEditPart> editPartRegistry = EditParts.getEditPartRegistry(getViewer());
		for (final IBoundaryElement boundaryElement : model.getBoundaryElementList()) {
			IFigure fig = editPartRegistry.get(boundaryElement).getFigure();
			// Hidden boundary element figures are skipped so they cannot take the hit.
			if (!fig.isVisible()) {
				continue;
			}
			fig = fig.findFigureAt(xx, yy, search);
			if (fig != null) {
				return fig;
			}
		}
		return null;
	}

	/**
	 * Collects the containers to refresh: the given figure itself when it is a container, plus the
	 * parent container of each boundary element that is the source of a physical incoming flow.
	 * The set refreshes each container once; for example, two flows from two boundary elements of
	 * one container produce one entry and one refresh.
	 */
	protected void updateBoundaryEventsContainerFigures(final IFigure figure) {
		final Map<Object, GraphicalEditPart> editPartRegistry = EditParts.getEditPartRegistry(getViewer());
		final Set<IBoundaryElementsContainer> containers = Sets.newHashSet();

		if (figure instanceof IBoundaryElementsContainerFigure) {
			final Object model = ((AbstractBoundaryElementsContainerFigure) figure).getModel();
			Preconditions.checkState(model instanceof IBoundaryElementsContainer);
			containers.add((IBoundaryElementsContainer) model);
		}

		for (final IParameterFlow incomingFlow : Flows.getIncomingFlowsPhysically(getModel())) {
			final GraphicalEditPart source = editPartRegistry.get(incomingFlow.getSourceElement());
			// A flow source with no registered edit part is ignored.
			if (source != null && source.getModel() instanceof IBoundaryElement) {
				final IBoundaryElement srcBoundaryElement = (IBoundaryElement) source.getModel();
				containers.add(srcBoundaryElement.getParentBoundaryElementsContainer());
			}
		}
		// Drops the null that a boundary element without a parent container adds.
		containers.remove(null);
		for (final IBoundaryElementsContainer container : containers) {
			// Each collected container must have a registered edit part whose figure is a
			// container figure.
			@SuppressWarnings("rawtypes")
			final IBoundaryElementsContainerFigure containerFigure = (IBoundaryElementsContainerFigure) editPartRegistry.get(
					container).getFigure();
			final AbstractBoundaryElementsContainerFigure<?, ?> f =
					(AbstractBoundaryElementsContainerFigure<?, ?>) containerFigure;
			// Re-runs the container's own update with its current model and viewer.
			f.updateFigure(f.getModel(), f.getViewer());
		}
	}

	public final String getModelId() {
		return modelId;
	}

	public final T getModel() {
		return model;
	}

	public final MFScrollingGraphicalViewer getViewer() {
		return viewer;
	}

	@Override
	public final String toString() {
		// The cached text has the form "ClassName [id]"; setModel clears it when the id changes.
		if (asString == null) {
			asString = String.format("%s [%s]", this.getClass().getSimpleName(), getModelId());
		}
		if (asString == null) {
			asString = super.toString();
		}
		return asString;
	}

	@Override
	public final void updateFigure(final IMFElement model, final GraphicalViewer viewer) {
		// The model is stored first so that getModel already returns it inside updateWebFigure.
		setModel(model);
		final MFScrollingGraphicalViewer editPartViewer = (MFScrollingGraphicalViewer) viewer;
		if (this.viewer != null) {
			Preconditions.checkArgument(this.viewer == editPartViewer);
		} else {
			this.viewer = editPartViewer;
		}
		Preconditions.checkNotNull(this.viewer);
		// The content pane must exist before the subclass fills it in updateWebFigure.
		buildFigure();
		updateWebFigure(getModel(), (MFScrollingGraphicalViewer) viewer);
	}

	/** The pane of the children's figures; made with the title when the figure is first used. */
	private IFigure contentPane;

	@Override
	public IFigure getContentPane() {
		// Builds on demand, so callers reaching the content pane before updateFigure still get a
		// non-null pane.
		buildFigure();
		return contentPane;
	}

	/**
	 * Builds once the parts the subclass defines: its layout, the parts it adds first, its title on
	 * top and its content pane.
	 */
	private void buildFigure() {
		// Building runs once; the content pane doubles as the built flag.
		if (contentPane != null) {
			return;
		}
		// the parts a subclass's constructor added (a port definition's) keep the layout it gave them
		final LayoutManager ownLayout = getChildren().isEmpty() ? null : getLayoutManager();
		// The border layout is in place while the title and content pane are added, so they get
		// TOP and the content-pane constraint.
		setLayoutManager(createLayoutManager());
		handlePreAddChildren();
		contentPane = createContentPaneFigure();
		final IFigure titleFigure = createTitleFigure();
		if (titleFigure != null) {
			add(titleFigure, BorderLayout.TOP);
		}
		addContentPaneFigure(contentPane);
		// When the constructor had added children, their original layout is restored afterwards
		// and the figure is laid out by it.
		if (ownLayout != null) {
			setLayoutManager(ownLayout);
		}
	}

	/**
	 * Set the model that is currently associated with this figure. If the model id changes, the cached string
	 * representation is reset.
	 * 
	 * @param model
	 */
	private void setModel(final IMFElement model) {
		this.model = (T) model;
		// A null model gives an empty id rather than null.
		final String newModelId = model != null ? model.valueOf("@id") : "";
		// Objects.equal also copes with the null modelId before the first call.
		if (!Objects.equal(modelId, newModelId)) {
			asString = null;
		}
		modelId = newModelId;
	}

	/**
	 * Updates this figure for the given model and viewer.
	 * 
	 * @param model the current model
	 */
	protected abstract void updateWebFigure(T model, MFScrollingGraphicalViewer viewer);

	/**
	 * Returning null adds no title; subclasses override to supply one.
	 */
	protected IFigure createTitleFigure() {
		return null;
	}

	/**
	 * The layout of the figure's parts; a part added without a place (the frame that the gridable containers add
	 * first, holding their title and content pane) fills the middle.
	 */
	protected LayoutManager createLayoutManager() {
		return new BorderLayout() {
			@Override
			public void setConstraint(final IFigure child, final Object constraint) {
				// Example: add(frame) with no constraint places the frame in CENTER.
				super.setConstraint(child, constraint == null ? BorderLayout.CENTER : constraint);
			}
		};
	}

	/** Adds the parts that come before the title and the content pane (none here). */
	protected void handlePreAddChildren() {
	}

	public final int getGridSpacing() {
		// Spacing in pixels shared by both grid-snapping wrappers.
		return 5;
	}

	protected final Border createBorder() {
		return null;
	}

	protected IFigure addContentPaneFigure(final IFigure contentPaneFigure) {
		// Wraps the content pane in a figure whose preferred size snaps to the grid spacing.
		final IFigure figure = new Figure() {
			@Override
			public Dimension getPreferredSize(final int wHint, final int hHint) {
				final Dimension dim = super.getPreferredSize(wHint, hHint);
				// Unlike the inner content pane, passes zero for both square counts, so only the
				// children's preferred size and the spacing decide the result.
				return IGridableFigure.Helper.fitSize(dim, 0, 0, getGridSpacing(), null);
			}

			@Override
			public void paint(final Graphics graphics) {
				super.paint(graphics);
				if (!IGridableFigure.DEBUG) {
					return;
				}
				graphics.pushState();
				try {
					// Cropping one pixel on the right and bottom keeps the outline inside the
					// bounds, since drawRectangle covers width + 1 pixels.
					final Rectangle rect = this.getBounds().getCropped(new Insets(0, 0, 1, 1));
					graphics.setBackgroundColor(ColorConstants.lightGreen);
					graphics.setForegroundColor(ColorConstants.green);
					graphics.drawRectangle(rect);
				} finally {
					graphics.restoreState();
					// restoreState undoes the debug colours before popState discards the pushed
					// state.
					graphics.popState();
				}
			}
		};
		// Non-opaque, so the node's own background shows through the wrapper.
		figure.setOpaque(false);
		figure.setLayoutManager(new BorderLayout());
		figure.add(contentPaneFigure, BorderLayout.CENTER);
		// The placement comes from createContentPaneFigureConstraint, which the base class
		// supplies.
		add(figure, createContentPaneFigureConstraint());
		return figure;
	}

	/**
	 * Paint the figure background, if opaque, and its border.
	 * 
	 * @param graphics
	 */
	@Override
	protected void paintFigure(final Graphics graphics) {
		// Both branches leave the graphics translated to the figure's location, so borderFigure
		// can draw from 0,0.
		if (isOpaque()) {
			fillFigure(graphics);
		} else {
			graphics.translate(getBounds().getLocation());
		}
		borderFigure(graphics);
	}

	/**
	 * Draws the background for this figure.
	 * 
	 * @param graphics the graphics to use.
	 */
	protected void fillFigure(final Graphics graphics) {
		final Rectangle r = getBounds().getCopy();
		// Translating and then filling from 0,0 with the bounds' size covers exactly the figure's
		// bounds.
		graphics.translate(r.getLocation());
		r.y = 0;
		r.x = 0;
		graphics.fillRectangle(r);
	}

	/**
	 * Draws the border for this figure.
	 * 
	 * @param graphics the graphics to use.
	 */
	protected void borderFigure(final Graphics graphics) {
		final Rectangle r = getBounds().getCopy();
		r.y = 0;
		r.x = 0;
		// Shrinking by one keeps the outline inside; a 100x40 figure gets an outline drawn from
		// 0,0 to 99,39.
		r.width--;
		r.height--;
		graphics.drawRectangle(r);
	}

	public final void initToolTip(final IMFElement model) {
		// The tooltip text is the model's comment, labelled by the WebML label provider.
		CommentableFigureHelper.setCommentAsToolTip(this, model, WebMLElementLabelProvider.INSTANCE);
	}

	/**
	 * Number of horizontal squares used by this figure.
	 * 
	 * @return the number of horizontal squares used by this figure
	 */
	protected abstract int getContentFigureHorizontalSquares();

	/**
	 * Number of vertical squares used by this figure.
	 * 
	 * @return the number of vertical squares used by this figure
	 */
	protected abstract int getContentFigureVerticalSquares();

	protected final IFigure createContentPaneFigure() {
		final Figure contentPaneFigure = new Figure() {
			private String asString;

			@Override
			public Dimension getPreferredSize(final int wHint, final int hHint) {
				final Dimension dim = super.getPreferredSize(wHint, hHint);
				// Sizes the pane from the subclass's square counts and the grid spacing, starting
				// from the layout's preferred size.
				return IGridableFigure.Helper.fitSize(dim,
						getContentFigureHorizontalSquares(),
						getContentFigureVerticalSquares(),
						getGridSpacing(),
						null);
			}

			@Override
			protected void paintFigure(final Graphics graphics) {
			}

			@Override
			public void paint(final Graphics graphics) {
				paintContentPaneFigure(graphics);
				if (!IGridableFigure.DEBUG) {
					return;
				}
				graphics.pushState();
				try {
					final Rectangle rect = this.getBounds().getCropped(new Insets(0, 0, 1, 1));
					graphics.setBackgroundColor(ColorConstants.cyan);
					graphics.setForegroundColor(ColorConstants.blue);
					graphics.drawRectangle(rect);
				} finally {
					graphics.restoreState();
					graphics.popState();
				}
			}

			// NOTE: This method is a great part of Figure.paint(Graphics), except for the call to paintFigure(Graphics).
			private void paintContentPaneFigure(final Graphics graphics) {
				if (getLocalBackgroundColor() != null) {
					graphics.setBackgroundColor(getLocalBackgroundColor());
				}
				if (getLocalForegroundColor() != null) {
					graphics.setForegroundColor(getLocalForegroundColor());
				}
				if (getLocalFont() != null) {
					graphics.setFont(getLocalFont());
				}
				final Border border = getBorder();
				final boolean isOpaque = isOpaque();
				final List<?> children = getChildren();
				// Nothing is drawn when there is no border, no opaque fill and no children.
				if (border != null || isOpaque || !children.isEmpty()) {
					graphics.pushState();
					try {
						boolean changed = false;
						if (isOpaque) {
							graphics.fillRectangle(getBounds());
							changed = true;
						}
						if (getBorder() instanceof AbstractBackground) {
							((AbstractBackground) getBorder()).paintBackground(this, graphics, NO_INSETS);
							changed = true;
						}
						// The pushed state is restored only after a fill or background, so the
						// client area and border start from the colours set above.
						if (changed) {
							graphics.restoreState();
						}
						paintClientArea(graphics);
						paintBorder(graphics);
					} finally {
						graphics.popState();
					}
				}
			}

			private String computeAsString() {
				// The outer figure's text identifies which node this pane belongs to.
				return "ContentPaneFigure@" + Integer.toHexString(this.hashCode()) + "_" + AbstractWebMLNodeGridableFigure.this.toString();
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
		};
		// The layout comes from the subclass.
		contentPaneFigure.setLayoutManager(createContentPanelLayoutManager());
		return contentPaneFigure;
	}

	/**
	 * LayoutManager to use for the content pane figure.
	 * 
	 * @return the layout manager to use for the content pane
	 */
	protected abstract LayoutManager createContentPanelLayoutManager();

	protected Font getTitleFont() {
		// Bold by default; subclasses can return another font.
		return FontHelper.BOLD_FONT;
	}

	@Override
	public final String getCommentXPath(final IMFRootElement root) {
		return WebMLCommentProvider.INSTANCE.getGraphicalCommentXPath(root);
	}

	public Color getLocalForegroundColor() {
		// Overrides draw2d's local colour, so every node of this kind reports the page foreground
		// colour, whatever setForegroundColor stored.
		return WebMLFigureConstants.PAGE_FG_COLOR;
	}

	@Override
	public void fillCustomCommentHeader(final Label[] titleFigures, final IMFElement model,
			final ILabelProvider labelProvider) {
		super.fillCustomCommentHeader(titleFigures, model, labelProvider);
		// In debug mode the bounds are appended to the first title label; for example "X" at 10,20
		// sized 120x45 becomes "X   (10, 20) [120x45]".
		if (IGridableFigure.DEBUG) {
			final String oldText = titleFigures[0].getText();
			final String newText =
					String.format("%s   (%d, %d) [%dx%d]", oldText, bounds.x, bounds.y, bounds.width, bounds.height);
			titleFigures[0].setText(newText);
		}
	}

	@Override
	public final void paint(final Graphics graphics) {
		// Pushing state keeps the alpha settings and any changes made by super.paint from leaking
		// into sibling figures.
		graphics.pushState();
		try {
			if (alphaFigureInfoState != null) {
				alphaFigureInfoState.updateFigureGraphics(this, graphics);
			}
			super.paint(graphics);
		} finally {
			graphics.restoreState();
			graphics.popState();
		}
	}

	protected final void computeMustBeHidden(final IMFElement model, final EditPartViewer viewer) {
		// Each call replaces the previous alpha state with one computed from this model and
		// viewer.
		alphaFigureInfoState = AlphaFigureInfoState.create(model, viewer);
	}

	@Override
	public final List<AbstractMFBookmarkLayer.AbstractMFBookmarkFigure> createMFBookmarkFigures(final GraphicalEditPart child,
			final MFScrollingGraphicalViewer viewer) {
		// Forwards to the shared manager.
		return breakpointFigureManager.createMFBookmarkFigures(child, viewer);
	}

	@Override
	public final int getBookmarkIndex(final @SuppressWarnings("unused") AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure) {
		// The bookmark figure is ignored; the index comes from the manager alone.
		return breakpointFigureManager.getBookmarkIndex();
	}

	@Override
	public final void relocateBookmarkFigure(final AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure,
			final MFScrollingGraphicalViewer viewer, @SuppressWarnings("unused") boolean horizontalBarVisible,
			@SuppressWarnings("unused") boolean verticalBarVisible) {
		// The scrollbar flags are ignored; only the figure and viewer reach the manager.
		breakpointFigureManager.relocateBookmarkFigure(bookmarkFigure, viewer);
	}

	@Override
	public final boolean hasAutomaticPlacing() {
		return false;
	}
}
