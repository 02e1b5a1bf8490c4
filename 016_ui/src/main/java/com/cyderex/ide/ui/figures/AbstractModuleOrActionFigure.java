/*
 * Draws a module or action reference as a fixed-height polygon with a title row. The row holds the
 * definition's icons, landmark and default markers, and the element name. doUpdateFigure gathers
 * names, icons, flags and the text extent from the model, and doPaintFigure lays them out from
 * that state. Because paint dereferences nameExtent, an update must come before the first paint.
 * Subclasses choose the outline through computePolygon and decide where surviving boundary
 * elements go through doGetPreferredSurvivalInfo.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.ui.graphics.JFaceFont;
import com.cyderex.commons.eclipse.ui.widgets.Controls;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.IGridableFigure;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IDefaultElement;
import com.cyderex.ide.model.IGenericLandmarkContributor;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IGenericModuleDefinitionReference;
import com.cyderex.ide.model.IHomeViewElement;
import com.cyderex.ide.model.IPortDefinitionReference;
import com.cyderex.ide.model.ISecureElement;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

abstract class AbstractModuleOrActionFigure<E extends IPortDefinitionReference, M extends IGenericModuleDefinitionReference<?>>
		extends
		AbstractBoundaryElementsContainerFigure<M, IBoundaryElement> {

	private static final int TITLE_ICON_WIDTH = 16;

	protected static final int LEFT_RIGHT_FEEDBACK_WIDTH = 30;

	protected static final int VERTICAL_OBLIQUE_INDENT = 15;

	private static final int TITLE_X = LEFT_RIGHT_FEEDBACK_WIDTH;

	private final List<Image> icons = Lists.newArrayList();

	private String name;

	private boolean isLandmark;

	private boolean isDefault;

	/**
	 * Title width in grid squares of 5 pixels, recomputed on each update for callers that size the
	 * figure.
	 */
	private int minTitleHorizontalSquares;

	private Point nameExtent;

	/**
	 * Where the name was last drawn, relative to the figure. Direct editing uses it to place its
	 * editor over the text.
	 */
	private org.eclipse.draw2d.geometry.Point textLocation;

	private final int fFixedHeight;

	private final Class<E> fClazzE;

	public AbstractModuleOrActionFigure(Class<E> clazzE, int fixedHeight,
			BoundaryElementsPositions.SideDescriptor[] availableSideInfos,
			BoundaryElementsPositions.SideDescriptor survivalSideInfo) {
		super(ViewComponentFigure.BG_COLOR, availableSideInfos,
				survivalSideInfo);
		fFixedHeight = fixedHeight;
		// The height is stored before this check runs, but a non-positive value still fails
		// construction with IllegalArgumentException.
		Preconditions.checkArgument(fixedHeight > 0);
		fClazzE = Preconditions.checkNotNull(clazzE);
	}

	@Override
	public final BoundaryElementsPositions.PreferredSurvivalInfo getPreferredSurvivalInfo(
			IBoundaryElement element) {
		// An element not of type E fails the cast with ClassCastException. A null element passes
		// the cast and is then rejected by checkNotNull.
		final E e = Preconditions.checkNotNull(fClazzE.cast(element));
		return doGetPreferredSurvivalInfo(e);
	}

	protected abstract BoundaryElementsPositions.PreferredSurvivalInfo doGetPreferredSurvivalInfo(
			E element);

	protected final int getMinTitleHorizontalSquares() {
		return minTitleHorizontalSquares;
	}

	@Override
	protected Object createConnectionAnchor() {
		return new ModuleOrActionFigureConnectionAnchor(this);
	}

	protected ConnectionAnchor[] createManhattanConnectionAnchor() {
		ModuleOrActionFigureManhattanConnectionAnchor.ManhattanNodeAnchors anchors = new ModuleOrActionFigureManhattanConnectionAnchor.ManhattanNodeAnchors(
				this, getManhattanRaysProvider());
		return new ConnectionAnchor[] { anchors.sourceAnchor,
				anchors.targetAnchor };
	}

	@Override
	protected Font getTitleFont() {
		return FontHelper.BASE_FONT;
	}

	@Override
	protected int getContentFigureHorizontalSquares() {
		return 0;
	}

	@Override
	protected int getContentFigureVerticalSquares() {
		return 0;
	}

	/**
	 * The top inset equals the fixed height, so child content starts below the title band.
	 */
	@Override
	public final Insets getChildrenPaneInsets() {
		return new Insets(fFixedHeight, 0, 0, 0);
	}

	protected org.eclipse.draw2d.geometry.Point getDirectEditAbsoluteLocation() {
		// Before the first paint there is no recorded text position, so the editor opens at the
		// figure's own location.
		if (textLocation == null) {
			textLocation = new org.eclipse.draw2d.geometry.Point();
		}
		org.eclipse.draw2d.geometry.Point loc = textLocation
				.getTranslated(getLocation());
		translateToAbsolute(loc);
		return loc;
	}

	@Override
	public Rectangle computeCandidatePreferredBounds(int wHint, int hHint) {
		// The width is at least 160 and the height is always the fixed height; the size is then
		// snapped to the grid.
		Dimension dim = getDefaultPreferredSize(wHint, hHint);
		dim = dim.getCopy();
		dim.width = Math.max(dim.width, 160);
		dim.height = fFixedHeight;
		dim = IGridableFigure.Helper.fitSize(
				dim,
				getContentFigureHorizontalSquares(),
				getContentFigureVerticalSquares(),
				getGridSpacing(),
				true);
		return new Rectangle(getLocation(), dim);
	}

	@Override
	protected void doUpdateFigure(M moduleOrAction,
			@Nonnull MFScrollingGraphicalViewer editPartViewer) {
		// Pads the label with two spaces on each side, which widens both the measured extent and
		// the painted text.
		this.name = new StringBuilder("  ")
				.append(WebMLElementLabelProvider.INSTANCE.getText(moduleOrAction)).append("  ")
				.toString();
		// Rebuilds the icons in a fixed order: custom definition image, home, key, then lock. That
		// order is the order they are painted in.
		this.icons.clear();
		final IGenericModuleDefinition<?> definition = (IGenericModuleDefinition<?>) moduleOrAction
				.getDefinition();

		if (definition != null) {
			// The project is looked up only to resolve a project-specific definition image; a
			// missing file passes a null project.
			IFile file = MFPlugin.getDefault().getFile(moduleOrAction.getRootElement());
			IProject project = file != null ? file.getProject() : null;
			Image customImage = WebMLElementLabelProvider.GenericModuleLabelProvider
					.getGenericModuleDefinitionImage(definition, project);
			if (customImage != null) {
				this.icons.add(customImage);
			}
		}

		if (moduleOrAction instanceof IHomeViewElement
				&& ((IHomeViewElement) moduleOrAction).isHome()) {
			this.icons.add(WebMLImages.HOME.get());
		}
		if (moduleOrAction.isProtected()) {
			this.icons.add(WebMLImages.KEY.get());
		}
		if (moduleOrAction instanceof ISecureElement
				&& ((ISecureElement) moduleOrAction).isSecureLocally()) {
			this.icons.add(WebMLImages.LOCK.get());
		}

		isLandmark = moduleOrAction instanceof IGenericLandmarkContributor
				&& ((IGenericLandmarkContributor) moduleOrAction)
						.contributeLandmarks();

		isDefault = moduleOrAction instanceof IDefaultElement
				&& ((IDefaultElement) moduleOrAction).isDefault();

		nameExtent = Controls.textExtent(name, Displays.getDisplay(), getTitleFont());

		// For example, two icons plus a landmark and an 80-pixel name give (60 + 3·16 + 80 + 20) /
		// 5 = 208 / 5 = 41 squares, using integer division.
		minTitleHorizontalSquares = (60 // whitespaces
				+ (icons.size() + (isLandmark ? 1 : 0) + (isDefault ? 1 : 0))
				* TITLE_ICON_WIDTH + nameExtent.x // name
				+ 20 // whitespaces
		) / 5;
	}

	@Override
	protected void doPaintFigure(Graphics graphics) {
		Color oldForegroundColor = graphics.getForegroundColor();
		try {
			Dimension dim = getSize();
			Rectangle backgroundBounds = getBackgroundBoundsCopy();
			if (backgroundBounds != null) {
				Rectangle r = backgroundBounds.getCopy();
				PointList polygon = computePolygon(r, 1);
				graphics.fillPolygon(polygon);
				graphics.drawPolygon(polygon);
			}
			graphics.setForegroundColor(ColorConstants.black);
			// Centres the title row vertically within the figure.
			int y = ((dim.height - nameExtent.y) / 2);
			org.eclipse.draw2d.geometry.Point pt = new org.eclipse.draw2d.geometry.Point(
					TITLE_X + 2, y);
			Font oldFont = graphics.getFont();
			try {
				graphics.setFont(JFaceFont.DEFAULT_FONT.get());
				for (Image icon : icons) {
					graphics.drawImage(icon, pt);
					pt.x += TITLE_ICON_WIDTH;
				}
				// The landmark and default markers are drawn as text but take the same 16-pixel
				// slot as an icon, matching the width reserved in doUpdateFigure.
				if (isLandmark) {
					graphics.drawText("[L]", pt);
					pt.x += TITLE_ICON_WIDTH;
				}
				if (isDefault) {
					graphics.drawText("[D]", pt);
					pt.x += TITLE_ICON_WIDTH;
				}
				// Centres the name in the space left after the icons and the right feedback
				// margin. For example, a width of 200, a start of 64 and a name of 80 give 64 +
				// (200 − 30 − 64 − 80)/2 = 77.
				pt.x += (dim.width - LEFT_RIGHT_FEEDBACK_WIDTH - pt.x - nameExtent.x) / 2;
				graphics.setFont(getTitleFont());
				// Records a copy of the position so later moves of pt cannot change it.
				textLocation = pt.getCopy();
				graphics.drawText(name, pt);
			} finally {
				graphics.setFont(oldFont);
			}
		} finally {
			graphics.setForegroundColor(oldForegroundColor);
		}
	}

	@Override
	protected void doPaintLocalFigureBorder(Graphics graphics) {
		PrecisionRectangle backgroundBounds = new PrecisionRectangle(
				getFigureForBorder().getBounds());
		PointList polygon = computePolygon(backgroundBounds, 1);
		graphics.drawPolygon(polygon);
	}

	/**
	 * Subclasses return the outline polygon for the given rectangle; this class always passes a
	 * zoom of 1.
	 */
	abstract PointList computePolygon(Rectangle r, double zoom);

}
