/*
 * Draws a module node whose four sides carry port figures, with input ports preferring the left
 * side and output ports the right. The superclass receives the four side descriptors and BOTTOM at
 * construction. It then calls back here for preferred sizes, highlight label positions, side clip
 * strips and each side's geometry, which createSide builds with chamfered 20-pixel corners on the
 * top and bottom outlines. Painting runs the superclass first. It then draws a home icon and a
 * "[D]" marker next to each input port flagged home or default, placed according to the side the
 * port currently sits on.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.figures.IGridableFigure;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.ide.model.IInputPort;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IOutputPort;
import com.cyderex.ide.model.IPort;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions;
import com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions.BoundaryElementPosition;
import com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions.PreferredSurvivalInfo;
import com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions.Side;
import com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions.SideDescriptor;
import com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions.StraightSide;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

public final class ModuleFigure extends AbstractModuleOrActionFigure<IPort, IModule> {
	private static final int HEIGHT = 100;
	/**
	 * Centers a boundary element figure inside a port-sized square using half the size difference
	 * on each axis; for instance, a port 4 pixels wider than the element gives x = 2.
	 */
	private static final Point BOUNDARY_ELEMENT_FIGURE_OFFSET = new Point(
			(AbstractPortFigure.SIZE.width - IBoundaryElementFigure.SIZE.width) / 2,
			(AbstractPortFigure.SIZE.height - IBoundaryElementFigure.SIZE.height) / 2);
	/**
	 * Uses the centering offset as top/bottom and left/right insets, so cropping by MARGIN removes
	 * exactly that gap in getBoundsWithoutMargin and fillSideClips.
	 */
	private static final Insets MARGIN = new Insets(
			BOUNDARY_ELEMENT_FIGURE_OFFSET.y,
			BOUNDARY_ELEMENT_FIGURE_OFFSET.x,
			BOUNDARY_ELEMENT_FIGURE_OFFSET.y,
			BOUNDARY_ELEMENT_FIGURE_OFFSET.x);
	/**
	 * The first argument is the side code that doComputeHighlightLabelLocation and
	 * paintEntranceOverlays compare against. createSide matches these exact instances with ==, so
	 * the superclass must be given these same objects.
	 */
	private static final SideDescriptor TOP = new SideDescriptor(0, "Top", null, true, true);
	private static final SideDescriptor RIGHT = new SideDescriptor(1, "Right", 3, false, true);
	private static final SideDescriptor BOTTOM = new SideDescriptor(2, "Bottom", null, true, false);
	private static final SideDescriptor LEFT = new SideDescriptor(3, "Left", 3, false, false);
	/**
	 * Shared instances returned by doGetPreferredSurvivalInfo, so no new object is built per port.
	 */
	private static final PreferredSurvivalInfo PREFERRED_LEFT_SIDE = new PreferredSurvivalInfo(LEFT, 1);
	private static final PreferredSurvivalInfo PREFERRED_RIGHT_SIDE = new PreferredSurvivalInfo(RIGHT, 1);
	
	public ModuleFigure() {
		// Listed in code order 0 to 3, matching the codes given in the descriptors above.
		super(IPort.class, HEIGHT, new SideDescriptor[] {
			TOP, RIGHT, BOTTOM, LEFT
		}, BOTTOM);
	}

	@Override
	protected PreferredSurvivalInfo doGetPreferredSurvivalInfo(IPort portModel) {
		// Only input and output ports have a preferred side; any other port is logged as an error
		// and null is returned.
		if (portModel instanceof IInputPort) {
			return PREFERRED_LEFT_SIDE;
		} else if (portModel instanceof IOutputPort) {
			return PREFERRED_RIGHT_SIDE;
		}
		Logs.logError("Invalid port:\n" + portModel);
		return null;
	}
	
	@Override
	public Shape createDragSourceFeedbackShape() {
		// The zoom is read from this figure's viewer whenever getZoom is called, not captured when
		// the shape is created.
		return new ModuleShape() {			
			@Override
			protected double getZoom() {
				return ModuleFigure.this.getViewer().getZoomManager().getZoom();
			}
		};
	}
	
	@Override
	PointList computePolygon(Rectangle r, double zoom) {
		// Delegates to ModuleShape's static polygon, so connection anchors and the drag feedback
		// shape use the same outline.
		return ModuleShape.computePolygon(r, zoom);
	}	

	@Override
	protected Point doComputeHighlightLabelLocation(int sideCode, Rectangle bounds, Dimension labelDimension) {
		// TOP and RIGHT share the top-right label position; an unknown side code yields null.
		if (TOP.code == sideCode || RIGHT.code == sideCode) {
			return getHighlightTopRightLabelLocation(bounds, labelDimension);
		} else if (BOTTOM.code == sideCode) {
			return getHighlightBottomRightLabelLocation(bounds, labelDimension);
		} else if (LEFT.code == sideCode) {
			return getHighlightTopLeftLabelLocation(bounds, labelDimension);
		}
		return null;
	}
	
	@Override
	protected PreferredSizeInfo computePreferredSizeInfo(@Nonnull Dimension dim, @Nonnull BoundaryElementsPositions elementsPositions) {
		// Width in grid units is (count + 1) * 4 + 8, with a negative count treated as 0, and
		// never less than the title minimum; e.g. a count of 2 gives 3 * 4 + 8 = 20.
		int minHorizontalElements = elementsPositions.getMinElementsCount(TOP, BOTTOM);
		int cw = (Math.max(minHorizontalElements, 0) + 1) * 4;
		
		int w = Math.max(cw + 8, getMinTitleHorizontalSquares());
		
		dim = IGridableFigure.Helper.fitSize(dim, w, 0, getGridSpacing(), true);
		
		int d2 = 10;
		
		// The background rectangle starts at the origin, so it is relative to the figure;
		// shrinking by 10 on every side turns a 200x100 size into (10, 10, 180, 80).
		Rectangle backgroundBounds = new Rectangle(new Point(), dim).getCopy().shrink(d2, d2);
		
		return new PreferredSizeInfo(dim, backgroundBounds);
	}
		
	@Override
	public Side createSide(SideDescriptor sideDescriptor) {
		// Sides are matched by identity against the four constants; any other descriptor falls
		// through to null.
		if (sideDescriptor == TOP) {
			return new StraightSide(sideDescriptor) {
				@Override
				protected Point getOffset(@Nonnull Rectangle bounds, boolean draw) {
					return new Point(getEndingMargin(), 0);
				}
				
				@Override
				protected int getEndingMargin() {
					return 20;
				}
				
				@Override
				public Iterator<Rectangle> getAdditionalFeeddbackBoundsIterator(@Nonnull Rectangle sideBounds, @Nonnull Rectangle bounds, boolean draw) {
					int sideFeedbackDepth = 20;
					
					// For width 200 this gives a full-width top band (0, 0, 200, 20) and a
					// narrower band (30, 20, 140, 20) directly beneath it, inset 30 on each end.
					Rectangle r1 = new Rectangle(0, 0, bounds.width, sideFeedbackDepth);
					
					int sideFeedbackSize = 30;
					
					Rectangle r2 = new Rectangle(sideFeedbackSize, r1.getBottom().y, bounds.width - 2 * sideFeedbackSize, sideFeedbackDepth);
					return ImmutableList.of(r1, r2).iterator();
				}
				
				@Override
				public PointList getIntersectionPointList(@Nonnull Rectangle bounds, boolean draw) {
					// Open polyline running from (0, 20) up the chamfer to (20, 0), across to
					// (width - 20, 0) and down to (width, 20).
					return new PointList(new int[] {
						0, 20,
						getEndingMargin(), 0,
						bounds.width - getEndingMargin(), 0,
						bounds.width, 20
					});
				}
			};
		} else if (sideDescriptor == RIGHT) {
			return new StraightSide(sideDescriptor) {
				@Override
				protected Point getOffset(@Nonnull Rectangle bounds, boolean draw) {
					// Elements on this side start 20 below the top and 20 in from the right edge.
					return new Point(bounds.width - 20, 20);
				}
				
				@Override
				protected int getEndingMargin() {
					return 20;
				}
				
				@Override
				public Iterator<Rectangle> getAdditionalFeeddbackBoundsIterator(@Nonnull Rectangle sideBounds, @Nonnull Rectangle bounds, boolean draw) {
					int sideFeedbackDepth = 30;
					
					// A 30-wide strip on the right edge from y = 20 down to height - 20; for
					// height 100 that is (width - 30, 20, 30, 60).
					Rectangle r1 = new Rectangle(bounds.width - sideFeedbackDepth, 20, sideFeedbackDepth, bounds.height - 20 - getEndingMargin());
					return ImmutableList.of(r1).iterator();
				}
				
				@Override
				public PointList getIntersectionPointList(@Nonnull Rectangle bounds, boolean draw) {
					// A vertical segment on the right edge between the top and bottom chamfers.
					return new PointList(new int[] {
						bounds.width, 20,
						bounds.width, bounds.height - getEndingMargin()
					});
				}
			};			
		} else if (sideDescriptor == BOTTOM) {
			return new StraightSide(sideDescriptor) {
				@Override
				protected Point getOffset(@Nonnull Rectangle bounds, boolean draw) {
					return new Point(getEndingMargin(), bounds.height - 20);
				}
				
				@Override
				protected int getEndingMargin() {
					return 20;
				}
				
				@Override
				public Iterator<Rectangle> getAdditionalFeeddbackBoundsIterator(@Nonnull Rectangle sideBounds, @Nonnull Rectangle bounds, boolean draw) {
					int sideFeedbackDepth = 20;
					
					Rectangle r1 = new Rectangle(0, bounds.height - sideFeedbackDepth, bounds.width, sideFeedbackDepth);
					
					int sideFeedbackSize = 30;
					
					// Mirrors the top side: for width 200 and height 100, r1 is (0, 80, 200, 20)
					// and r2 sits above it at (30, 60, 140, 20).
					Rectangle r2 = new Rectangle(sideFeedbackSize, r1.y - sideFeedbackDepth, bounds.width - 2 * sideFeedbackSize, sideFeedbackDepth);
					return ImmutableList.of(r1, r2).iterator();
				}
				
				@Override
				public PointList getIntersectionPointList(@Nonnull Rectangle bounds, boolean draw) {
					// Polyline along the bottom edge with the same 20-pixel chamfers as the top
					// side.
					return new PointList(new int[] {
						0, bounds.height - 20,
						getEndingMargin(), bounds.height,
						bounds.width - getEndingMargin(), bounds.height,
						bounds.width, bounds.height - 20
					});
				}
			};						
		} else if (sideDescriptor == LEFT) {
			return new StraightSide(sideDescriptor) {
				@Override
				protected Point getOffset(@Nonnull Rectangle bounds, boolean draw) {
					return new Point(0, 20);
				}
				
				@Override
				protected int getEndingMargin() {
					return 20;
				}
				
				@Override
				public Iterator<Rectangle> getAdditionalFeeddbackBoundsIterator(@Nonnull Rectangle sideBounds, @Nonnull Rectangle bounds, boolean draw) {
					int sideFeedbackDepth = 30;					
					// A 30-wide strip on the left edge, mirroring the right side's feedback strip.
					Rectangle r1 = new Rectangle(0, 20, sideFeedbackDepth, bounds.height - 20 - getEndingMargin());
					return ImmutableList.of(r1).iterator();
				}
				
				@Override
				public PointList getIntersectionPointList(@Nonnull Rectangle bounds, boolean draw) {
					return new PointList(new int[] {
						0, 20,
						0, bounds.height - getEndingMargin()
					});
				}
			};			
		}
		
		return null;
	}
			
	@Override
	public Rectangle getBoundsWithoutMargin() {
		// Crops the centering offset from every edge of a copy, leaving the figure's own bounds
		// untouched.
		return getBounds().getCopy().crop(MARGIN);
	}
		
	@Override
	protected void fillSideClips(@Nonnull List<Rectangle> clips) {
		PrecisionRectangle outer = new PrecisionRectangle(getBounds().getCopy().crop(MARGIN));
		// The background bounds are relative to the figure, so they are cropped and then moved by
		// the figure's location into the same coordinates as outer.
		PrecisionRectangle inner = new PrecisionRectangle(getBackgroundBoundsCopy().getCopy().crop(MARGIN).translate(getLocation()));
		// tighten the inner rectangle by one pixel on each side
		inner.resize(-1, -1).shrink(1, 1);
		// Growing outer by 5 makes the strips reach past the figure's edges.
		outer.expand(5, 5);
		
		// clip to the four border strips between the outer and the inner rectangle
		double innerBottom = inner.preciseBottom();
		double innerRight = inner.preciseRight();
		
		// The top strip covers the full outer width from outer top to inner top; the four strips
		// overlap at the corners.
		clips.add(PrecisionRectangles.of(
			outer.preciseX, 
			outer.preciseY, 
			outer.preciseWidth, 
			inner.preciseY - outer.preciseY
		));
		// The right strip runs from the inner right edge to the outer right edge over the full
		// outer height.
		clips.add(PrecisionRectangles.of(
			innerRight, 
			outer.preciseY, 
			outer.preciseRight() - innerRight, 
			outer.preciseHeight
		));
		clips.add(PrecisionRectangles.of(
			outer.preciseX, 
			innerBottom, 
			outer.preciseWidth, 
			outer.preciseBottom() - innerBottom
		));
		clips.add(PrecisionRectangles.of(
			outer.preciseX, 
			outer.preciseY, 
			inner.preciseX - outer.preciseX, 
			outer.preciseHeight
		));
	}
	
	@Override
	public Rectangle getBounds() {
		return super.getBounds();
	}
	
	@Override
	protected void doPaintFigure(Graphics graphics) {
		super.doPaintFigure(graphics);
		
		// Iterates over a HashSet copy, so the order of overlays does not follow the source
		// collection; non-port figures are skipped.
		Collection<IBoundaryElementFigure<?>> boundaryElementFigures = Sets.newHashSet(getBoundaryElementFigures());
		for (IBoundaryElementFigure<?> boundaryElementFigure: boundaryElementFigures) {
			if (!(boundaryElementFigure instanceof AbstractPortFigure)) {
				continue;
			}
			AbstractPortFigure<?> portFigure = (AbstractPortFigure<?>) boundaryElementFigure;			
			IPort<?> port = (IPort<?>) portFigure.getModel();
			
			BoundaryElementsPositions elementsPositions = getBoundaryElementsPositions();
			// The overlay side comes from the port's current position, not its preferred side.
			BoundaryElementPosition portPosition = elementsPositions.getCurrentElementPosition(port);
			paintEntranceOverlays(graphics, portFigure, portPosition.sideCode);
		}		
	}
	
	private void paintEntranceOverlays(Graphics graphics, AbstractPortFigure<?> portFigure, int sideCode) {
		IPort<?> port = (IPort<?>) portFigure.getModel();
		// Only input ports flagged home, default or both get an overlay.
		if (!(port instanceof IInputPort)) {
			return;
		}
		IInputPort inputPort = (IInputPort) port;
		
		boolean isHome = inputPort.isHome();
		boolean isDefault = inputPort.isDefault();
		if (!isHome && !isDefault) {
			return;
		}
				
		// Saved colors and font are restored in the finally block, so later painting sees the
		// original graphics state even if drawing throws.
		Color oldForegroundColor = graphics.getForegroundColor();
		Color oldBackgroundColor = graphics.getBackgroundColor();
		Font oldFont = graphics.getFont();
		try {
			graphics.setForegroundColor(ColorConstants.black);
			graphics.setFont(FontHelper.BASE_FONT);
			Rectangle bounds = portFigure.getBounds();
			Point location = getLocation();
			
			int halfWidth = bounds.width / 2;
			int halfHeigt = bounds.height / 2;
			// Port center relative to this figure; e.g. port bounds (110, 60, 20, 20) with figure
			// location (100, 50) give (20, 20).
			Point center = new Point(
				bounds.x - location.x + halfWidth, 
				bounds.y - location.y + halfHeigt
			);
			
			Point homeLocation = null;
			Point defaultLocation = null;
			
			// On the top side the markers go just below the port's bottom edge; on the bottom side
			// they go 16 above its top edge.
			if (TOP.code == sideCode || BOTTOM.code == sideCode) {
				int y;
				if (TOP.code == sideCode) {
					y = center.y + halfHeigt;
				} else {
					y = center.y - halfHeigt - 16;
				}
				// Both flags put the two 16-pixel markers side by side, home at x - 16 and default
				// at x; a single marker is centered at x - 8. With center (20, 20) on the top
				// side, that gives home (4, 30) and default (20, 30).
				if (isHome && isDefault) {
					homeLocation = new Point(
						center.x - 16,
						y
					);
					defaultLocation = new Point(
						center.x,
						y
					);
				} else {
					Point pt = new Point(
						center.x - 8,
						y
					);
					if (isHome) {
						homeLocation = pt;
					} else if (isDefault) {
						defaultLocation = pt;
					} else {
						throw new RuntimeException();
					}
				}
			} else if (LEFT.code == sideCode || RIGHT.code == sideCode) {
				// On the left side the markers sit just right of the port; on the right side they
				// sit 16 left of it, stacked vertically by the same rule.
				int x;
				if (LEFT.code == sideCode) {
					x = center.x + halfWidth;
				} else {
					x = center.x - halfWidth - 16;
				}
				if (isHome && isDefault) {
					homeLocation = new Point(
						x,
						center.y - 16
					);
					defaultLocation = new Point(
						x,
						center.y
					);
				} else {
					Point pt = new Point(
						x,
						center.y - 8
					);
					if (isHome) {
						homeLocation = pt;
					} else if (isDefault) {
						defaultLocation = pt; 				
					} else {
						throw new RuntimeException();
					}
				}
			} 
			
			// For a side code outside the four, both locations stay null and nothing is drawn.
			if (homeLocation != null) {
				graphics.drawImage(WebMLImages.get(WebMLImages.Key.HOME), homeLocation);
			}
			if (defaultLocation != null) {
				graphics.drawText("[D]", defaultLocation);
			}
		} finally {
			graphics.setFont(oldFont);
			graphics.setBackgroundColor(oldBackgroundColor);
			graphics.setForegroundColor(oldForegroundColor);
		}		
	}	
}
