/*
 * Lays out and paints a diagram figure whose boundary elements sit on fixed sides around a
 * background area. Element positions are computed lazily by BoundaryElementsPositions during the
 * preferred-size computation, and are cached together with the preferred size and the background
 * bounds until invalidation clears them. The content pane is wrapped in a StackFigure whose hidden
 * child takes the background bounds and carries the border, while an XY layout moves boundary
 * element figures to their computed locations. Subclasses supply candidate bounds, size info,
 * highlight label spots, side clips and the actual painting.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.gef.EditParts;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.IFigureWithCustomDragSourceFeedbackShape;
import com.cyderex.commons.mf.ui.figures.IGridableFigure;
import com.cyderex.ide.core.operations.ElementPinState;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IBoundaryElementsContainer;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions;
import com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions.BoundaryElementPosition;
import com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions.PreferredSurvivalInfo;
import com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions.Side;
import com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions.SideDescriptor;
import com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions.StraightSide;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.eclipse.draw2d.AbstractConnectionAnchor;
import org.eclipse.draw2d.AbstractHintLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IClippingStrategy;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Color;

/**
 * Figure containing boundary elements, which are placed on a predefined
 * (immutable) set of sides around a background area.
 */
abstract class AbstractBoundaryElementsContainerFigure<T extends IBoundaryElementsContainer, E extends IBoundaryElement>
        extends AbstractWebMLNodeGridableFigure<T> implements
        IBoundaryElementsContainerFigure<E>,
        IFigureWithCustomDragSourceFeedbackShape {

	// fields and constructors

    private final Iterable<BoundaryElementsPositions.SideDescriptor> fAvailableSideDescriptors;
    /**
     * Side used for the survival placement; it is required to be non-null and is handed out
     * unchanged by getSurvivalSideDescriptor.
     */
    private final BoundaryElementsPositions.SideDescriptor fSurvivalSideDescriptor;
	public AbstractBoundaryElementsContainerFigure(
			Color bgColor, final SideDescriptor[] availableSideDescriptors, SideDescriptor survivalSideDescriptor) {
		super(bgColor);
		Preconditions.checkNotNull(availableSideDescriptors);
		// The array is not copied: each iterator walks the caller's array afresh through
		// Iterators.forArray, so later writes to that array show up here. A null array or null
		// survival descriptor fails with a NullPointerException at construction.
		fAvailableSideDescriptors = new Iterable<BoundaryElementsPositions.SideDescriptor>() {
			@Override
			public Iterator<SideDescriptor> iterator() {
				return Iterators.forArray(availableSideDescriptors);
			}
		};
		fSurvivalSideDescriptor = Preconditions.checkNotNull(survivalSideDescriptor);
	}

	// default
	
	/** The returned Y offset is used if some space is taken by a top bar of the figure */ 
	public int getTopCorrectionToComputeBoundaryPositions() {
		return 0;
	}
	
	/**
	 * Default of no preferred survival info; subclasses may return a value per element.
	 */
	public PreferredSurvivalInfo getPreferredSurvivalInfo(E element) {
		return null;
	}
	
	// locations
	
	static final class BoundaryElementsContainerChopboxAnchor extends AbstractConnectionAnchor {
		/**
		 * The anchor is tied to one owner figure; equality and hashing depend only on that owner.
		 */
		public BoundaryElementsContainerChopboxAnchor(AbstractBoundaryElementsContainerFigure<?, ?> owner) {
			super(Preconditions.checkNotNull(owner));
		}

		public AbstractBoundaryElementsContainerFigure<?, ?> getOwner() {
			return (AbstractBoundaryElementsContainerFigure<?, ?>) super.getOwner();
		}

		// AbstractConnectionAnchor
		
		public Point getLocation(Point reference) {
			// Projects toward the reference point from the centre of the background box, in
			// absolute coordinates.
			return computeLocation(reference, getBox(), getOwner());
		}

		static Point computeLocation(Point reference, Rectangle box, AbstractBoundaryElementsContainerFigure<?, ?> owner) {
			// Works on a copy so translating to absolute coordinates leaves the given box
			// untouched.
			Rectangle r = box.getCopy();
			float centerX;
			float centerY;
			owner.translateToAbsolute(r);
			// The centre is kept as a float so odd widths or heights keep their half pixel until
			// the final rounding.
			centerX = r.x + 0.5f * r.width;
			centerY = r.y + 0.5f * r.height;

			if (r.isEmpty() || (reference.x == (int) centerX && reference.y == (int) centerY)) {
				return new Point((int) centerX, (int) centerY); // This avoids divide-by-zero
			}
			float dx = reference.x - centerX;
			float dy = reference.y - centerY;
			// The scale brings the larger of the two normalised offsets to exactly half the box,
			// which lands the point on the box edge. For a box (0,0,100,50) the centre is (50,25);
			// a reference (150,25) gives dx=100, dy=0, scale 0.5/max(1,0)=0.5, so the result is
			// (100,25) on the right edge.
			float scale = 0.5f / Math.max(Math.abs(dx) / r.width, Math.abs(dy) / r.height);
			dx *= scale;
			dy *= scale;
			centerX += dx;
			centerY += dy;
			return new Point(Math.round(centerX), Math.round(centerY));
		}

		/**
		 * The reference point is the centre of the same box the location is projected from, in
		 * absolute coordinates.
		 */
		public Point getReferencePoint() {
			Point ref = getBox().getCenter();
			getOwner().translateToAbsolute(ref);
			return ref;
		}

		public boolean equals(final Object obj) {
			if (obj instanceof BoundaryElementsContainerChopboxAnchor) {
				BoundaryElementsContainerChopboxAnchor other = (BoundaryElementsContainerChopboxAnchor) obj;
				// Compared by identity of the owner, so two anchors of the same figure are equal.
				if (other.getOwner() == getOwner()) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		public int hashCode() {
			// Consistent with equals, since only the owner takes part in both.
			return getOwner().hashCode();
		}

		private Rectangle getBox() {
			final AbstractBoundaryElementsContainerFigure<?, ?> figure = getOwner();
			Point loc = figure.getBounds().getLocation();
			// Background bounds are relative to the figure's origin; adding the figure location
			// puts them in the parent's coordinates before translateToAbsolute is applied.
			// PrecisionRectangle keeps fractional coordinates through that translation. Before any
			// background bounds are stored, the figure's own bounds are the box.
			Rectangle background = figure.getBackgroundBoundsCopy();
			if (background == null) {
				return new PrecisionRectangle(figure.getBounds());
			}
			Rectangle box = new PrecisionRectangle(background);
			box.translate(loc);
			return box;
		}
	}
	
	protected Object createConnectionAnchor() {
		return new BoundaryElementsContainerChopboxAnchor(this);
	}

	/**
	 * Reads the side code of the element's current position and lets the subclass pick the label
	 * spot for that side; reading the positions may trigger their recomputation.
	 */
	public final Point computeHighlightLabelLocation(IBoundaryElementFigure<?> boundaryElementFigure,
			Rectangle bounds, Dimension labelDimension) {
		IBoundaryElement element = boundaryElementFigure.getModel();
		BoundaryElementsPositions elementsPositions = getBoundaryElementsPositions();
		BoundaryElementPosition elementPosition = elementsPositions.getCurrentElementPosition(element);
		return doComputeHighlightLabelLocation(elementPosition.sideCode, bounds, labelDimension);
	}
	
	protected abstract Point doComputeHighlightLabelLocation(
			int sideCode, Rectangle bounds, Dimension labelDimension);

	/**
	 * Places the label 3 pixels right of the top-right corner, vertically centred on the top edge:
	 * bounds (10,20,30,40) with a 50x16 label give (43,12).
	 */
	protected static Point getHighlightTopRightLabelLocation(Rectangle bounds, Dimension labelDimension) {
		final Point labelLocation = bounds.getTopRight().getCopy();
		labelLocation.x += 3;
		labelLocation.y -= labelDimension.height / 2;
		return labelLocation;
	}

	/**
	 * Places the label to the left of the top-left corner with a 5-pixel gap, vertically centred
	 * on the top edge.
	 */
	protected static Point getHighlightTopLeftLabelLocation(Rectangle bounds, Dimension labelDimension) {
		final Point labelLocation = bounds.getTopLeft().getCopy();
		labelLocation.x -= labelDimension.width + 5;
		labelLocation.y -= labelDimension.height / 2;
		return labelLocation;
	}

	/**
	 * Like the top-right variant but centred on the bottom edge's right corner.
	 */
	protected static Point getHighlightBottomRightLabelLocation(Rectangle bounds, Dimension labelDimension) {
		final Point labelLocation = bounds.getBottomRight().getCopy();
		labelLocation.x += 3;
		labelLocation.y -= labelDimension.height / 2;
		return labelLocation;
	}
	
	// boundary elements positions

	private BoundaryElementsPositions currentElementsPositions;

	/**
	 * Positions flagged as ambiguous are treated like missing ones and recomputed. If the
	 * recomputation still leaves no positions, the null check throws a NullPointerException.
	 */
	public final BoundaryElementsPositions getBoundaryElementsPositions() {
		if (currentElementsPositions == null || currentElementsPositions.isAmbiguous ) {
			invalidCurrentElementsPositions(); // sync to be sure the whole chain is triggered
			getPreferredSize(); // triggers getPreferredSize(...) and initializes currentElementsPositions
		}
		return Preconditions.checkNotNull(currentElementsPositions);
	}

	/**
	 * Clearing the cached positions first makes the next preferred-size request compute new
	 * positions, sizes and background bounds.
	 */
	public final void invalidate() {
		invalidCurrentElementsPositions(); // sync to be sure the whole chain is triggered
		super.invalidate();
	}

	private PreferredSizeInfo preferredSizeInfo;
	/**
	 * Clears both caches together; getPreferredSize reuses its result only when both are set, so
	 * clearing either would suffice but both are kept in step.
	 */
	public final void invalidCurrentElementsPositions() {
		currentElementsPositions = null;
		preferredSizeInfo = null;
	}
	
	/**
	 * Returns the area, in figure coordinates, that the boundary element placement may use for the
	 * given hints; its y and height are then adjusted by the top correction.
	 */
	public abstract Rectangle computeCandidatePreferredBounds(
			int wHint, int hHint);
	
	/**
	 * Pairs the preferred size with the background bounds derived from it. Both must be non-null
	 * and non-empty, otherwise construction throws.
	 */
	protected final static class PreferredSizeInfo {
		private final Dimension fDimension;
		private final Rectangle fBackgroundBounds;

		public PreferredSizeInfo(Dimension dim, Rectangle backgroundBounds) {
			fDimension = Preconditions.checkNotNull(dim);
			fBackgroundBounds = Preconditions.checkNotNull(backgroundBounds);
			Preconditions.checkArgument(!fDimension.isEmpty());
			Preconditions.checkArgument(!fBackgroundBounds.isEmpty());
		}
	}

	/**
	 * Gives subclasses access to the inherited size computation, since getPreferredSize(int, int)
	 * is final here.
	 */
	protected final Dimension getDefaultPreferredSize(int wHint, int hHint) {
		return super.getPreferredSize(wHint, hHint);
	}

	public final Dimension getPreferredSize(int wHint, int hHint) {
		// The cached dimension is returned for any hints until the caches are cleared.
		if (currentElementsPositions != null && preferredSizeInfo != null) {
			return preferredSizeInfo.fDimension;
		}
		// Clears any partial cache so a failure below never leaves stale positions paired with a
		// new size.
		invalidCurrentElementsPositions();
		Rectangle availableBounds = computeCandidatePreferredBounds(wHint, hHint);
		int y = getTopCorrectionToComputeBoundaryPositions();
		// The top correction moves the area down and shrinks it by the same amount, so its bottom
		// edge stays put: a candidate (0,20,200,100) with a correction of 20 becomes
		// (0,40,200,80).
		availableBounds.y += y;
		availableBounds.height -= y;
		@SuppressWarnings({ "unchecked", "rawtypes" })
		IBoundaryElementsContainerFigure<IBoundaryElement> fTemp = (IBoundaryElementsContainerFigure) this;
		currentElementsPositions = BoundaryElementsPositions.get(
			getModel(), fTemp, availableBounds, getViewer());
		
		if (BoundaryElementsPositions.DEBUG) {
			System.err.println(currentElementsPositions.getDebugStatus());
		}
		// The size required by the computed placement is turned by the subclass into the final
		// preferred size and background bounds, which are stored before returning.
		Dimension requiredSize = currentElementsPositions.getRequiredSize();
		// computes the preferred size and the background bounds from the required size
		preferredSizeInfo = computePreferredSizeInfo(requiredSize, currentElementsPositions);
		// updates the background bounds
		setBackgroundBounds(preferredSizeInfo.fBackgroundBounds);
		return preferredSizeInfo.fDimension;
		
	}

	/**
	 * Receives the positions just computed; the returned info must satisfy the PreferredSizeInfo
	 * checks.
	 */
	protected abstract PreferredSizeInfo computePreferredSizeInfo(Dimension requiredSize, @Nonnull BoundaryElementsPositions currentElementsPositions2);
	
	// background
	
	private Rectangle backgroundBounds;
	/**
	 * Returns a copy so callers cannot alter the stored bounds; null until a preferred size has
	 * been computed.
	 */
	public final Rectangle getBackgroundBoundsCopy() {
		return backgroundBounds == null ? null : backgroundBounds.getCopy();
	}
	private final void setBackgroundBounds(Rectangle backgroundBounds) {
		if (backgroundBounds != null) {
			Dimension dim = backgroundBounds.getSize();
			// The size is snapped through the grid helper using the grid spacing and the even
			// width and height flags before being compared with the stored value.
			IGridableFigure.Helper.fitSize(dim, 0, 0, getGridSpacing(), isBackgroundBoundsEvenWidth(),
					isBackgroundBoundsEvenHeight());
			backgroundBounds.width = dim.width;
			backgroundBounds.height = dim.height;
		}
		// When the snapped bounds equal the stored ones nothing changes, so the hidden border
		// figure is only moved on a real change.
		if (Objects.equal(this.backgroundBounds, backgroundBounds)) {
			return;
		}
		this.backgroundBounds = backgroundBounds.getCopy();
		stackFigure.updateHiddenBorderFigureBounds();
	}
	/**
	 * By default the background width is requested even.
	 */
	protected Boolean isBackgroundBoundsEvenWidth() {
		return true;
	}
	/**
	 * Follows the width setting unless a subclass overrides it.
	 */
	protected Boolean isBackgroundBoundsEvenHeight() {
		return isBackgroundBoundsEvenWidth();
	}
	
	/**
	 * Wraps the content pane in the stack figure and adds that with the fill constraint. Because
	 * createContentPaneFigureConstraint may run only once, a second call throws an
	 * IllegalStateException.
	 */
	protected IFigure addContentPaneFigure(IFigure contentPaneFigure) {
		stackFigure = new StackFigure(this, contentPaneFigure);
		add(stackFigure, createContentPaneFigureConstraint());
		return contentPaneFigure;
	}
	
	// paint
	
	public Rectangle getBoundsWithoutMargin() {
		// Returns the inherited bounds directly, bypassing any override of getBounds in the
		// hierarchy.
		return super.getBounds();
	}    
	
	protected final void paintFigure(Graphics graphics) {

		// The graphics origin is moved to the figure's location so doPaintFigure can draw in
		// figure-relative coordinates.
		graphics.translate(getBounds().getLocation());
		doPaintFigure(graphics);

		if ("".equals("xxx")) {
			graphics.pushState();
			try {
				graphics.setLineDash(new int[] {5, 2});
				Insets insets = getChildrenPaneInsets();
				Rectangle rect = getBounds().getCopy();
				rect.y = 0;
				rect.x = 0;
				graphics.setForegroundColor(ColorConstants.darkGreen);
				final int lineWidth = 2;
				graphics.setLineWidth(lineWidth);
				rect = rect.getCopy().shrink(1, 1);
				graphics.drawRectangle(rect);
				graphics.drawRectangle(rect.getCropped(insets));
				graphics.restoreState();
				Rectangle figureBounds = getBounds().getCopy();
				for (Side side : getBoundaryElementsPositions().getSides()) {
					try {
						graphics.restoreState();
						List<Rectangle> rects = Lists.newArrayList();
						Rectangle placesBounds = side.getBounds(figureBounds, true).getCropped(new Insets(0, 0 ,1, 1));
						rects.add(placesBounds);
						if (side instanceof StraightSide && side.sideCode != -1) {
							StraightSide straightSide = (StraightSide) side;
							Iterator<Rectangle> additionalIterator = straightSide.getAdditionalFeeddbackBoundsIterator(placesBounds, figureBounds, true);
							if (additionalIterator != null) {
								while (additionalIterator.hasNext()) {
									Rectangle rect1 = additionalIterator.next();
									rects.add(rect1);
								}
							}
						}
						for (Rectangle rect1 : rects) {
							graphics.restoreState();
							if (placesBounds == rect1) {
								graphics.setLineDash(new int[] {1, 2});
								graphics.setForegroundColor(ColorConstants.darkGray);
								graphics.drawRectangle(rect1);
								graphics.clipRect(rect1);
								Point p = rect1.getLocation().getCopy().translate(4, 2);
								graphics.drawText(Integer.toString(side.sideCode), p);
								for (int y = 0; y <= rect1.height; y += 20) {
									for (int x = 0; x <= rect1.width; x += 20) {
										Rectangle box = new Rectangle(rect1.x + x, rect1.y + y, 20, 20);
										graphics.drawLine(box.getTopLeft(), box.getTopRight());
										graphics.drawLine(box.getTopLeft(), box.getBottomLeft());
									}
								}
							} else {
								graphics.setBackgroundColor(ColorConstants.darkGreen);
								final int alpha = 120; graphics.setAlpha(alpha);
								rect1 = rect1.getCopy().shrink(1, 1);
								graphics.fillRectangle(rect1);
							}
						}
						
						if (side instanceof StraightSide) {
							graphics.restoreState();
							graphics.setForegroundColor(ColorConstants.red);
							StraightSide straightSide = (StraightSide) side;
							PointList plist = straightSide.getIntersectionPointList(figureBounds, true);
							if (plist != null) {
								plist = plist.getCopy();
								plist.addPoint(plist.getFirstPoint());
								Point pLoc = plist.getBounds().getCenter();
								plist.translate(pLoc.getNegated());
								graphics.translate(pLoc);
								graphics.scale(1.0);
								final int lineWidth1 = 3;
								graphics.setLineWidth(lineWidth1);
								graphics.drawPolyline(plist);
								graphics.restoreState();
							}
						}
					} finally {
						graphics.restoreState();
					}
				}
			} finally {
				graphics.restoreState();
				graphics.popState();
			}
		}
	}

	protected abstract void doPaintFigure(Graphics graphics);
	
	// layout
	
	//Overridden to get a grid Layout
	protected final LayoutManager createLayoutManager() {
		// Zero margins and spacing let the single stack figure, with its fill constraint, cover
		// the whole figure.
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		return gridLayout;
	}

	private GridData contentPaneGridData;
	
	protected final Object createContentPaneFigureConstraint() {
		// Guards against creating a second constraint; the first one is kept in a field.
		Preconditions.checkState(contentPaneGridData == null);
		contentPaneGridData = new GridData(
			GridData.FILL, GridData.FILL, true, true);
		return contentPaneGridData;
	}

	// IBoundaryElementsContainerFigure
	
	public final Iterable<SideDescriptor> getAvailableSideDescriptors() {
		// The same Iterable is handed out each time; iterating it reads the constructor's array.
		return fAvailableSideDescriptors;
	}
	
	public final SideDescriptor getSurvivalSideDescriptor() {
		return fSurvivalSideDescriptor;
	}
	
	/**
	 * Order matters: visibility is computed, caches are cleared, the subclass updates itself,
	 * positions are rebuilt from the new state, and only then is the stack figure laid out so
	 * boundary figures are placed from fresh positions.
	 */
	protected final void updateWebFigure(T model, MFScrollingGraphicalViewer editPartViewer) {
		computeMustBeHidden(model, editPartViewer);
		invalidCurrentElementsPositions();
		doUpdateFigure(model, editPartViewer);
		getBoundaryElementsPositions(); // computes the boundary elements positions
		stackFigure.getLayoutManager().layout(stackFigure);
		repaint();
	}
	
	protected abstract void doUpdateFigure(T model, MFScrollingGraphicalViewer editPartViewer);
	
	protected final LayoutManager createContentPanelLayoutManager() {
		// Boundary element figures keep their stored size constraint but get their x and y from
		// the computed positions each time the constraint is read.
		return new XYLayout() {

			// Figures that are not boundary element figures count as UNKNOWN; the state is only
			// used for the debug warning below.
			private ElementPinState getElementPinState(IFigure figure) {
				if (!(figure instanceof IBoundaryElementFigure)) {
					return ElementPinState.UNKNOWN;
				}
				IBoundaryElementFigure<?> boundaryElementFigure = (IBoundaryElementFigure<?>) figure;
				return ElementPinState.get(boundaryElementFigure.getModel());
			}

			// Boundary element figures are left out of the size, so the content size never depends
			// on the positions that are themselves derived from the preferred size. A width or
			// height of -1 in a constraint is filled from the child's preferred size, on a copy so
			// the stored constraint keeps its -1.
			protected Dimension calculatePreferredSize(IFigure f, int wHint, int hHint) {
				Rectangle rect = new Rectangle();
				for (ListIterator<?> children = f.getChildren().listIterator(); children.hasNext();) {
					IFigure child = (IFigure) children.next();
					if (child instanceof IBoundaryElementFigure<?>) {
						continue;
					}
					Rectangle r = (Rectangle) getConstraint(child);
					if (r == null) {
						continue;
					}
					if (r.width == -1 || r.height == -1) {
						AbstractBoundaryElementsContainerFigure.this.getChildrenPaneInsets();
						Dimension preferredSize = child.getPreferredSize(r.width, r.height);
						r = r.getCopy();
						if (r.width == -1) {
							r.width = preferredSize.width;
						}
						if (r.height == -1) {
							r.height = preferredSize.height;
						}
					}
					rect.union(r);
				}
				return rect.getSize();
			}

			// The x and y of the stored constraint rectangle are overwritten in place for boundary
			// element figures that have a root element; elements without one keep their stored
			// location.
			public Object getConstraint(IFigure f) {
				final Rectangle r = (Rectangle) super.getConstraint(f);
				if (!(f instanceof IBoundaryElementFigure<?>)) {
					return r;
				}
				IBoundaryElement element = ((IBoundaryElementFigure<?>) f).getModel();
				if (element.getRootElement() != null) {
					// Only in debug mode: warns when a pinned element is placed before any
					// positions exist; the call below then computes them.
					if (BoundaryElementsPositions.DEBUG && currentElementsPositions == null && ElementPinState.PINNED == getElementPinState(f)) {
						Logs.logWarning(new StringBuilder("Missing ") //$NON-NLS-1$
							.append(BoundaryElementsPositions.class.getSimpleName())
							.append(" for ") //$NON-NLS-1$
							.append(element)
							.toString());
					}
					final BoundaryElementsPositions ep = getBoundaryElementsPositions();
					Rectangle figureBounds = getBounds().getCopy();
					BoundaryElementPosition elementPosition = ep.getCurrentElementPosition(element);
					// Locations are taken relative to the figure's current bounds; when none is
					// available the previous x and y stay in the constraint.
					final Point pt = ep.getLocation(elementPosition, figureBounds, true);
					if (pt != null) {
						r.x = pt.x;
						r.y = pt.y;
					}
				}
				return r;
			}
			
		};
	}
	
	// boundary element figures
	
	private StackFigure stackFigure;
	/**
	 * Holds, in child order, the invisible border figure, whatever the owner adds in
	 * processStackFigure, and the content pane added last.
	 */
	private final class StackFigure extends Figure {

		private final AbstractBoundaryElementsContainerFigure<T, E> fOwnerFigure;

		public StackFigure(
				AbstractBoundaryElementsContainerFigure<T, E> ownerFigure,
				IFigure contentPaneFigure) {
			fOwnerFigure = Preconditions.checkNotNull(ownerFigure);
			
			// Paints nothing and is skipped by paintChildren; it exists only so the border can be
			// drawn around the background bounds.
			hiddenBorderFigure = new Figure() {
				public void paint(Graphics graphics) {
					// void
				}
				public final String toString() {
					return new StringBuilder().append(StackFigure.this.toString()).append(".HiddenBorderFigure").toString(); //$NON-NLS-1$
				}
			};
			add(hiddenBorderFigure);
			
			// lets the owner figure add its overlay figure
			   if (ownerFigure instanceof ViewComponentFigure) {       	  	 
		          ((ViewComponentFigure) ownerFigure).processStackFigure(this);
		          }
			   else if (ownerFigure instanceof OperationFigure) {  
				  ((OperationFigure) ownerFigure).processStackFigure(this);
			   }			 
			  
				
			// Sizes and lays out the content pane and the optional overlay figure of view
			// component and operation owners.
			setLayoutManager(new AbstractHintLayout() {
				protected Dimension calculatePreferredSize(IFigure figure,
						int wHint, int hHint) {
					IFigure contentPane = fOwnerFigure.getContentPane();
					// the content pane preferred size
					Dimension dim = contentPane.getPreferredSize(wHint, hHint);
					
					// Without an overlay the content pane alone sets the size.
					ViewComponentPartFigureTemp viewComponentPartFigure = getViewComponentPartFigureTemp();
					if (viewComponentPartFigure == null) {
						return dim;
					}
					Dimension dim2 = viewComponentPartFigure.getPreferredSize(wHint, hHint); //returns the ViewComponentPartFigure preferred size
				    // Takes the larger extent in each direction: a 120x80 content pane with a
				    // 100x90 overlay gives 120x90.
				    return new Dimension(Math.max(dim.width, dim2.width), Math.max(dim.height, dim2.height));
				}
				
				public void layout(IFigure figure) {
					Rectangle r = figure.getClientArea();
					Figure contentPane = (Figure) fOwnerFigure.getContentPane();
					// The content pane fills the whole client area.
					contentPane.setBounds(r);
					
					ViewComponentPartFigureTemp viewComponentPartFigure = getViewComponentPartFigureTemp();
					if (viewComponentPartFigure != null) {
						Insets insets = fOwnerFigure.getChildrenPaneInsets();
						Rectangle r2 = r.getCopy();
						// The overlay is placed inside the owner's children insets, 30 pixels
						// lower, with its own preferred height.
						r2 = r2.getCropped(insets);
						r2.y += 30;
						int h = viewComponentPartFigure.getPreferredSize(-1, -1).height;
						r2.height = h;
						viewComponentPartFigure.setBounds(r2);  // lays down the overlay figure over the ContentPane
					}
					
					// The content pane is laid out explicitly, then the hidden border figure is
					// moved to the current background bounds.
					contentPane.getLayoutManager().layout(contentPane);
					updateHiddenBorderFigureBounds();
				}
			});
			
			add(contentPaneFigure);
		}
		
		private final IFigure hiddenBorderFigure;
		/**
		 * Background bounds are relative to the client area origin: bounds (5,5,40,40) with a
		 * client area at (100,50) become (105,55,40,40). Without background bounds the whole
		 * client area is used.
		 */
		private void updateHiddenBorderFigureBounds() {
			Rectangle r = getClientArea();
			Rectangle backgroundBounds = fOwnerFigure.getBackgroundBoundsCopy();
			if (backgroundBounds != null) {
				Rectangle hiddenBorderFigureRect = backgroundBounds.getCopy().translate(r.getLocation());
				hiddenBorderFigure.setBounds(hiddenBorderFigureRect);
			} else {
				hiddenBorderFigure.setBounds(r);
			}
		}
		/**
		 * Only view component and operation owners have an overlay figure; others return null.
		 */
		private ViewComponentPartFigureTemp getViewComponentPartFigureTemp() {
			if (fOwnerFigure instanceof ViewComponentFigure) {
				return ((ViewComponentFigure) fOwnerFigure).getViewComponentPartFigure();
			} else if (fOwnerFigure instanceof OperationFigure) {
				return ((OperationFigure) fOwnerFigure).getViewComponentPartFigure();
			}
			return null;
		}
		
		/**
		 * Applies the local colours and font, then paints only the client area, skipping
		 * background and border painting.
		 */
		public void paint(Graphics graphics) {
			if (getLocalBackgroundColor() != null)
				graphics.setBackgroundColor(getLocalBackgroundColor());
			if (getLocalForegroundColor() != null)
				graphics.setForegroundColor(getLocalForegroundColor());
			if (getLocalFont() != null)
				graphics.setFont(getLocalFont());
			graphics.pushState();
			try {
				paintClientArea(graphics); // == inlined code because we need no background, border or transparency 
			} finally {
				graphics.popState();
			}
		}
		
		/**
		 * Follows the usual child painting but skips the hidden border figure. restoreState
		 * returns to the state pushed by paintClientArea, so each child starts with the clip it
		 * had before.
		 */
		protected void paintChildren(Graphics graphics) {
			List<?> children = getChildren();
			IClippingStrategy clippingStrategy = getClippingStrategy();
			IFigure child;

			for (int i = 0; i < children.size(); i++) {
				child = (IFigure) children.get(i);
				if (child != hiddenBorderFigure && child.isVisible()) {
					Rectangle[] clipping = null;
					if (clippingStrategy != null) {
						clipping = clippingStrategy.getClip(child);
					} else {
						clipping = new Rectangle[] {child.getBounds()};
					}
					for (int j = 0; j < clipping.length; j++) {
						// Only paint if it intersects
						if (clipping[j].intersects(graphics.getClip(Rectangle.SINGLETON))) {
							graphics.clipRect(clipping[j]);
							child.paint(graphics);
							graphics.restoreState();
						}
					}
				}
			}
		}
		
		protected void paintBorder(Graphics graphics) {
			// void: the hidden border figure is used instead
		}
		
		protected void paintFigure(Graphics graphics) {
			// void
		}

		public String toString() {
			return new StringBuilder().append(StackFigure.class.getSimpleName()).append(".").append(fOwnerFigure).toString(); //$NON-NLS-1$
		}
	}
	
	/**
	 * Once the stack figure exists the border belongs to the hidden figure sized to the background
	 * bounds; before that the inherited figure is used.
	 */
	public final IFigure getFigureForBorder() {
		if (stackFigure != null) {
			return stackFigure.hiddenBorderFigure;
		}
		return super.getFigureForBorder();
	}
	
	public final void paintFigureBorder(Graphics graphics) {
		// The border line is at least 2 pixels wide.
		graphics.setLineWidth((int) Math.max(graphics.getLineWidth(), 2f));
		doPaintLocalFigureBorder(graphics);
		// The boundary element figures are collected once and reused for the plain pass and for
		// every clip.
		Collection<IBoundaryElementFigure<?>> boundaryElementFigures = Sets.newHashSet(getBoundaryElementFigures());
		float oldWidth = graphics.getLineWidth();
		// Boundary elements are painted with line width 0, then the previous width is restored.
		graphics.setLineWidth(0);
		for (IBoundaryElementFigure<?> boundaryElementFigure : boundaryElementFigures) {
			boundaryElementFigure.paint(graphics);
		}
		graphics.setLineWidth((int) oldWidth);
		List<Rectangle> clips = Lists.newArrayList();
		// For each side clip the element borders are painted again, clipped to that side.
		fillSideClips(clips);
		for (Rectangle newClip : clips) {
			Rectangle oldClip = graphics.getClip(Rectangle.SINGLETON);
			try {
				Preconditions.checkNotNull(newClip);
				Preconditions.checkState(!newClip.isEmpty(),
					"Empty clip: %s", newClip); //$NON-NLS-1$
				graphics.setClip(newClip);
				for (IBoundaryElementFigure<?> boundaryElementFigure : boundaryElementFigures) {
					boundaryElementFigure.paintFigureBorder(graphics, false);
				}
			} catch (Throwable exception) {
				Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			} finally {
				graphics.setClip(oldClip);
			}
		}
	}
	/**
	 * Maps each current element to its figure through the viewer's edit part registry. Elements
	 * without an edit part, or whose figure is not a boundary element figure, are logged and
	 * skipped; the set drops duplicates.
	 */
	protected final Iterable<IBoundaryElementFigure<?>> getBoundaryElementFigures() {
		Set<IBoundaryElementFigure<?>> set = Sets.newHashSet();
		Map<Object,GraphicalEditPart> editPartRegistry = 
			EditParts.getEditPartRegistry(getViewer());
		for (IBoundaryElement element : getBoundaryElementsPositions().getCurrentElements()) {
			GraphicalEditPart editPart = editPartRegistry.get(element);
			if (editPart == null) {
				Logs.logError(new StringBuilder("Missing edit part for ").append(element).toString()); //$NON-NLS-1$
				continue;
			}
			IFigure figure = editPart.getFigure();
			if (!(figure instanceof IBoundaryElementFigure<?>)) {
				Logs.logError(new StringBuilder("Wrong figure for ").append(element).toString()); //$NON-NLS-1$
				continue;
			}
			IBoundaryElementFigure<?> boundaryElementFigure = (IBoundaryElementFigure<?>) figure;
			set.add(boundaryElementFigure);
		}
		return set;
	}
	
	/**
	 * Subclasses add the clip rectangles, one per side; each must be non-null and non-empty.
	 */
	protected abstract void fillSideClips(List<Rectangle> clips);
	
	/**
	 * Paints the container's own border before the boundary elements are drawn over it.
	 */
	protected abstract void doPaintLocalFigureBorder(Graphics graphics);
	
}
