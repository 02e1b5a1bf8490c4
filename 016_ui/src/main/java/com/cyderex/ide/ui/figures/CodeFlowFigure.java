/*
 * Shows a flow connection's code text as an image beside the start of a Manhattan-routed
 * connection. install creates the figure and adds it to the connection with a locator whose
 * relocate asks Direction for an anchor point and ray, then pushes the preferred-size box INDENT
 * pixels outward along that ray. Direction uses the first segment unless it is shorter than the
 * label needs; in that case it uses the second segment's start and direction. CodeImages caches a
 * horizontal and a rotated text image, rebuilding them when the text changes, and dispose releases
 * them.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.editors.MFManhattanConnectionRouter;
import com.cyderex.commons.mf.ui.editors.ManhattanRayHelper;
import com.cyderex.commons.mf.ui.figures.FigureHelper;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.ide.ui.WRUIPlugin;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Ray;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

final class CodeFlowFigure extends Figure {

	/**
	 * Callers keep the returned figure to set its text, show or hide it, and dispose it later.
	 */
	public static final CodeFlowFigure install(AbstractActionFlowFigure<?> connection) {
		final CodeFlowFigure codeFlowFigure = new CodeFlowFigure(connection);

		ConnectionLocator locator = new ConnectionLocator((Connection) connection) {

			@Override
			public void relocate(IFigure target) {
				Preconditions.checkArgument(target == codeFlowFigure, "Invalida state:\n%s\nvs\n%s", target, codeFlowFigure);
				Preconditions.checkArgument(((Object) connection).equals(getConnection()), "Invalida state:\n%s\nvs\n%s", connection, getConnection());
				
				Rectangle bounds;
				final Direction direction = codeFlowFigure.computeDirection();
				// A null direction (no text, a non-Manhattan router or fewer than two points)
				// gives zero bounds, so nothing takes space.
				if(direction==null) {
					bounds = new Rectangle(0, 0, 0, 0);
				} else {
					final Dimension size = target.getPreferredSize().getCopy();
					
					bounds = new Rectangle(direction.pt, size);
					
					// Example for DOWN at anchor (100,50) with size 10x40: y becomes 60 and x
					// becomes 95, so the box is centred on the vertical line and starts INDENT
					// below the anchor.
					if(ManhattanRayHelper.DOWN.equals(direction.ray)) {
						bounds.y += INDENT;
						bounds.x -= bounds.width / 2;
					} else if(ManhattanRayHelper.RIGHT.equals(direction.ray)) {
						bounds.x += INDENT;
						bounds.y -= bounds.height / 2;
					} else if(ManhattanRayHelper.UP.equals(direction.ray)) {
						// For UP the whole height is subtracted as well, so the box's bottom edge
						// ends INDENT above the anchor.
						bounds.y -= INDENT + bounds.height;
						bounds.x -= bounds.width / 2;
					} else if(ManhattanRayHelper.LEFT.equals(direction.ray)) {
						bounds.x -= INDENT + bounds.width;
						bounds.y -= bounds.height / 2;
					}
				}
				
				target.setBounds(bounds);
			}

			@Override
			protected Rectangle getNewBounds(Dimension prefSize, Point referencePoint) {
				// relocate is overridden in full, so these ConnectionLocator hooks are never
				// reached through it.
				throw new RuntimeException("Unsupported method");
			}

			@Override
			protected Point getReferencePoint() {
				throw new RuntimeException("Unsupported method");
			}
		};
		connection.add(codeFlowFigure, locator );

		return codeFlowFigure;
	}
	
	/**
	 * Gap between the anchor and the label box, also counted twice in getRequiredFreeSpace.
	 */
	private static final int INDENT = 10;
	private final AbstractActionFlowFigure<?> fConnection;
	private final CodeImages fCodeImages;
	public CodeFlowFigure(AbstractActionFlowFigure<?> connection) {
		this.fConnection = Preconditions.checkNotNull(connection);
		this.fCodeImages = new CodeImages(connection);
		this.setOpaque(true);
	}
	
	public Direction computeDirection() {
		// Any other router returns null, which makes the preferred size empty and paintFigure draw
		// nothing.
		if(!(fConnection.getConnectionRouter() instanceof MFManhattanConnectionRouter)) {
			return null;
		}
		
		return Direction.get(fConnection, fCodeImages); 
	}
	
	
	@Override
	public Color getLocalBackgroundColor() {
		return getForegroundColor();
	}

	public void show(boolean show) {
		setVisible(show);
	}
	
	/**
	 * Both null and empty count as empty, since setCodeLabelText stores an empty string as null.
	 */
	boolean isEmpty() {
		return Strings.isNullOrEmpty(fCodeImages.fCodeLabelText);
	}
	
	/**
	 * Example: a preferred size of 50x10 needs 70x30; an empty preferred size returns 0x0 instead
	 * of 20x20.
	 */
	Dimension getRequiredFreeSpace() {
		final Dimension dim = getPreferredSize(-1, -1);
		if(dim.isEmpty())
			return new Dimension();
		return dim.getExpanded(INDENT * 2, INDENT * 2);
	}
	
	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		final Direction direction = computeDirection();
		if(direction==null)
			return new Dimension();
		
		// Vertical rays use the rotated image so the text runs along the segment.
		if(direction.isVerticalRay()) {
			return fCodeImages.getVerticalCodeImagePreferredBounds();
		}
		return fCodeImages.getHorizontalCodeImagePreferredBounds();
	}
	
	@Override
	protected void paintClientArea(Graphics graphics) {}
	
	@Override
	protected void paintBorder(Graphics graphics) {}

	@Override
	public void paintFigure(Graphics graphics) {
		// Uses the same direction as the locator, so the image orientation matches where the box
		// was placed.
		final Direction direction = computeDirection();
		if(direction==null)
			return;

		Rectangle bounds = getBounds().getCopy();

		graphics.setBackgroundColor(ColorConstants.white);
		graphics.fillRectangle(bounds);
		
		// Shrinks by one pixel so centring uses the last pixel inside the box. Example: a 60x10
		// box and a 50x8 image give an offset of ((59-50)/2, (9-8)/2) = (4,0).
		bounds.width--;
		bounds.height--;
		
		Image img;
		Dimension imgSize;
		if(direction.isVerticalRay()) {  
			img = fCodeImages.getVerticalCodeImage();
			imgSize = fCodeImages.getVerticalCodeImageSize();
		} else {
			img = fCodeImages.getHorizontalCodeImage();
			imgSize = fCodeImages.getHorizontalCodeImageSize();
		}
		
		Point offset = new Point((bounds.width-imgSize.width)/2, (bounds.height-imgSize.height)/2);
		
		graphics.drawImage(img, bounds.getLocation().translate(offset));
	}

	/**
	 * New images are not built here; the getters create them lazily on the next paint or size
	 * query.
	 */
	void setCodeLabelText(String codeLabelText) {
		this.fCodeImages.setCodeLabelText(codeLabelText);
	}
	
	/**
	 * Also clears the text, so afterwards isEmpty is true and computeDirection returns null.
	 */
	void dispose() {
		this.fCodeImages.dispose();
	}
	
	/**
	 * Images are created with the owner's foreground and background colours at that moment; a
	 * later colour change is not shown until dispose runs, for example on a text change.
	 */
	private static final class CodeImages {
		private final AbstractActionFlowFigure<?> fOwner;
		private Image fHorizontalCodeImage;
		private Image fVerticalCodeImage;
		private String fCodeLabelText;
		
		static final int MARGIN = 10;
		private CodeImages(AbstractActionFlowFigure<?> owner) {
			this.fOwner = Preconditions.checkNotNull(owner);
		}
		
		private void setCodeLabelText(String codeLabelText) {
			// Normalising "" to null makes "" and null compare equal, so setting the same text
			// again keeps the cached images.
			codeLabelText = Strings.emptyToNull(codeLabelText);
			if(Objects.equal(fCodeLabelText, codeLabelText)) {
				return;
			}
			// dispose runs first because it clears fCodeLabelText; assigning before it would lose
			// the new text.
			dispose();
			this.fCodeLabelText = codeLabelText;
		}

		public Image getHorizontalCodeImage() {
			if(fHorizontalCodeImage==null) {
				// A null text is drawn as an empty string, so this getter never leaves the field
				// null.
				fHorizontalCodeImage = FigureHelper.createTextAsImage(Strings.nullToEmpty(fCodeLabelText), FontHelper.FLOW_CODE_FONT, fOwner.getForegroundColor(), fOwner.getBackgroundColor(), null, 128);
			}
			return fHorizontalCodeImage;
		}

		public Dimension getHorizontalCodeImageSize() {
			final org.eclipse.swt.graphics.Rectangle r = getHorizontalCodeImage().getBounds();
			return new Dimension(r.width, r.height);
		}
		
		/**
		 * The height is fixed at MARGIN and the width grows by MARGIN only when non-zero. Example:
		 * a 40x14 image gives 50x10; a 0-wide image gives 0x10.
		 */
		public Dimension getHorizontalCodeImagePreferredBounds() {
			final Dimension dim = getHorizontalCodeImageSize();
			dim.height = MARGIN;
			if(dim.width>0) {
				dim.width += MARGIN;
			}
			return dim;
		}
		
		public Dimension getVerticalCodeImageSize() {
			final org.eclipse.swt.graphics.Rectangle r = getVerticalCodeImage().getBounds();
			return new Dimension(r.width, r.height);
		}
		
		public Image getVerticalCodeImage() {
			if(fVerticalCodeImage==null) {
				fVerticalCodeImage = FigureHelper.createRotatedText(Strings.nullToEmpty(fCodeLabelText), FontHelper.FLOW_CODE_FONT, fOwner.getForegroundColor(), fOwner.getBackgroundColor(), null, 128);
			}
			return fVerticalCodeImage;
		}
		
		/**
		 * Mirror of the horizontal case: the width is fixed at MARGIN and a non-zero height grows
		 * by MARGIN.
		 */
		public Dimension getVerticalCodeImagePreferredBounds() {
			final Dimension dim = getVerticalCodeImageSize();
			dim.width = MARGIN;
			if(dim.height>0) {
				dim.height += MARGIN;
			}
			return dim;
		}

		/**
		 * Each image is released in its own try block so that a failure on one still lets the
		 * other be released; errors are logged against the plugin bundle.
		 */
		private void dispose() {
			try {
				if (fHorizontalCodeImage != null && !fHorizontalCodeImage.isDisposed())
					fHorizontalCodeImage.dispose();
				fHorizontalCodeImage = null;
			} catch (Exception e) {
				Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			}
			try {
				if (fVerticalCodeImage != null && !fVerticalCodeImage.isDisposed())
					fVerticalCodeImage.dispose();
				fVerticalCodeImage = null;
			} catch (Exception e) {
				Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			}
			fCodeLabelText = null;
		}
	}
	
	/**
	 * Holds the anchor point on the connection, the outward ray there, and which segment (0 or 1)
	 * holds the label.
	 */
	public static final class Direction {
		public final int segmentIndex;
		private final Point pt;
		private final Ray ray;
		private Direction(Point pt, Ray ray, int segmentIndex) {
			this.pt = Preconditions.checkNotNull(pt);
			this.ray = Preconditions.checkNotNull(ray);
			this.segmentIndex = segmentIndex;
			Preconditions.checkArgument(segmentIndex>=0);
		}
		
		public boolean isVerticalRay() {
			if(ManhattanRayHelper.UP.equals(ray) || ManhattanRayHelper.DOWN.equals(ray))
				return true;
			return false;
		}
		/**
		 * The points are flattened as x0,y0,x1,y1,..., so pts[2],pts[3] is the second point.
		 */
		private static Direction get(AbstractActionFlowFigure<?> connection, CodeImages codeImages) {
			if(Strings.isNullOrEmpty(codeImages.fCodeLabelText)) {
				return null;
			}

			final PointList points = connection.getPoints();
			final int[] pts = points.toIntArray();
			Ray ray = computeSourceRay0(pts);
			if(ray==null)
				return null;
			int segmentIndex = 0;
			Point pt = points.getFirstPoint().getCopy();
			// The fallback needs at least three points; with only two, the first segment is kept
			// whatever its length.
			if(pts.length>=6) {
				int freeSpace, requiredSpace;
				if(ManhattanRayHelper.DOWN.equals(ray)) {
					freeSpace = pts[3]-pts[1];// y component
					requiredSpace = codeImages.getVerticalCodeImagePreferredBounds().height;
				} else if(ManhattanRayHelper.RIGHT.equals(ray)) {
					freeSpace = pts[2]-pts[0];// x component
					requiredSpace = codeImages.getHorizontalCodeImagePreferredBounds().width;
				} else if(ManhattanRayHelper.UP.equals(ray)) {
					freeSpace = pts[1]-pts[3];// y component
					requiredSpace = codeImages.getVerticalCodeImagePreferredBounds().height;
				} else if(ManhattanRayHelper.LEFT.equals(ray)) {
					freeSpace = pts[0]-pts[2];// x component
					requiredSpace = codeImages.getHorizontalCodeImagePreferredBounds().width;
				} else {
					throw new RuntimeException("Unexpected state: "+ray);
				}
				
				// Example: a DOWN first segment from (0,0) to (0,30) with a required height of 50
				// moves the anchor to the second point and takes the second segment's ray, which
				// is non-null here because pts has at least six entries.
				if(freeSpace<requiredSpace) {
					segmentIndex = 1;
					pt.x = pts[2];
					pt.y = pts[3];
					ray = computeSourceRay1(pts);
				}
			}
			
			return new Direction(pt, ray, segmentIndex);
 		}
		
		@Override
		public boolean equals(Object obj) {
			if(this == obj) {
				return true;
			}
			if(obj instanceof Direction) {
				final Direction other = (Direction)obj;
				if (Objects.equal(pt, other.pt) &&
						Objects.equal(ray, other.ray) &&
						segmentIndex == other.segmentIndex
				)
					return true;
				return false;
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			return Objects.hashCode(pt, ray);
		}

		/**
		 * Equal x means a vertical segment: y increasing gives DOWN and anything else, including
		 * identical points, gives UP. Otherwise the sign of the x change chooses RIGHT or LEFT.
		 */
		private static Ray computeSourceRay0(final int[] pts) {
			
			if(pts.length<4) {
				return null;
			}
			
			if(pts[0] == pts[2]) {
				if (pts[1] < pts[3])
					return ManhattanRayHelper.DOWN;
				else
					return ManhattanRayHelper.UP;
			} else if(pts[0]<pts[2]) {
				return ManhattanRayHelper.RIGHT;
			} else {
				return ManhattanRayHelper.LEFT;
			}
		}
		
		/**
		 * Same test on the segment from the second to the third point, checking y first: equal y
		 * means horizontal, with identical points giving LEFT.
		 */
		private static Ray computeSourceRay1(final int[] pts) {
			if(pts.length<6) {
				return null;
			}
			
			if(pts[3] == pts[5]) {
				if (pts[2] < pts[4])
					return ManhattanRayHelper.RIGHT;
				else
					return ManhattanRayHelper.LEFT;
			} else if(pts[3]< pts[5]) {
				return ManhattanRayHelper.DOWN;
			} else {
				return ManhattanRayHelper.UP;
			}
		}
	}
}
