/*
 * Draws a domain-model class as a diagram node: a title row with an icon, the class name and a
 * validation marker, above a content pane that stacks its children vertically. updateWebFigure
 * runs on each model change. It first computes the name text, which in data-service mode also
 * records the join flag, the mapping text and the view flag. doUpdateFigure then sets the
 * graph-attribute flag, the user-class flag, the background colour, the icons and the name font.
 * These fields are shared state that the title figure's sizing and painting, the name label's
 * bounds and fillFigure read on the next repaint. Comment content is delegated to
 * DomainClassFigureHelper.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.eclipse.ui.widgets.Controls;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.editors.ManhattanRaysProvider;
import com.cyderex.commons.mf.ui.figures.IGridableFigure;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.components.ui.graphics.ValidationImage;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IDataServices;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IServiceClass;
import com.cyderex.ide.model.ITransparencyElement;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;

/**
 * The domain class figure.
 */
public final class DomainClassFigure extends AbstractWebMLNodeGridableFigure<IDomainClass> implements
		ISurroundingFigure {
	
	/**
	 * Gates the data-service mapping display in the name text, the title caption and the
	 * background colour; it can only be on when MFDebugHelper.ENABLED is.
	 */
	public static final boolean SHOW_EXPOSED_DS_INFO = MFDebugHelper.ENABLED && "".equals("xxx");

	/**
	 * Colour for the header band or the whole body; doUpdateFigure recomputes it on every update
	 * and fillFigure reads it.
	 */
	private Color bgColor = BG_COLOR;
	/**
	 * These static colours are created with a null device and shared by every instance.
	 */
	private static final Color BG_COLOR = new Color(null, 201, 222, 202);
	private static final Color BG_VOLATILE_COLOR = new Color(null, 220, 220, 220);
	private static final Color BG_VOLATILE_APP_COLOR = new Color(null, 180, 180, 210);

	/** Extra title height reserved for the text shown above the name. */
	private static final int MUSER_EXTRA_HEIGHT = 25;

	/** The name label. */
	private Label nameLabel;

	/** The icon label. */
	private Label titleLeftIconLabel;

	/** The icon label. */
	private Label titleRightIconLabel;

	/** The has graph attributes. */
	private boolean hasGraphAttributes;

	/** The is user class. */
	private boolean isUserClass;

	/** The Singleton text. */
	public static final String SINGLETON_TEXT = "<<Singleton>>";

	/**
	 * Set only by computeNameText when SHOW_EXPOSED_DS_INFO is on; together with mappingInfo and
	 * isView it drives the bracketed caption above the name and the taller title.
	 */
	private boolean hasDataServiceJoin;

	private String mappingInfo;

	private boolean isView;

	/**
	 * Clears the border through super.setBorder, because this class's own setBorder override never
	 * applies one.
	 */
	public DomainClassFigure() {
		super(ColorConstants.white);
		super.setBorder(null);
	}

	@Override
	public final void setBorder(Border border) {
		// A non-null border, or any call once a border exists, is logged as an error; in no case
		// is the argument applied.
		if (border != null || getBorder() != null) {
			Logs.logError("Deprecated call in " + getClass(),
					WRUIPlugin.getDefault().getBundle());
			return;
		} 
	}

	@Override
	protected IFigure addContentPaneFigure(IFigure contentPaneFigure) {
		IFigure contentFigure = super.addContentPaneFigure(contentPaneFigure);
		// Content children get 10 pixels of margin on the left and right and 5 at the bottom, with
		// none on top.
		contentFigure.setBorder(createContentPaneBorder());
		return contentFigure;
	}

	public final MarginBorder createContentPaneBorder() {
		return new MarginBorder(0, 10, 5, 10);
	}

	public final Dimension getPreferredSize(int wHint, int hHint) {
		// Passes the inherited size to Helper.fitSize with 12 horizontal squares (8 + 4) and 6
		// vertical squares (5 + 0 + 1) at the current grid spacing.
		Dimension dim = super.getPreferredSize(wHint, hHint);
		return Helper.fitSize(dim, getContentFigureHorizontalSquares() + 4,  5 + getContentFigureVerticalSquares()
				+ 1, getGridSpacing(), Boolean.TRUE);
	}

	protected int getContentFigureHorizontalSquares() {
		return 8;
	}
	

	protected int getContentFigureVerticalSquares() {
		return 0;
	}

	protected void paintFigure(Graphics graphics) {
		super.paintFigure(graphics);
		graphics.pushState();
		try {
			graphics.setLineStyle(SWT.LINE_SOLID);
			graphics.setLineWidth(1);
			graphics.setForegroundColor(ColorConstants.black);
		} finally {
			graphics.restoreState();
			graphics.popState();
		}
	}

	/**
	 * Builds the title row as a five-column grid: a filler, the left icon, the name, a second
	 * filler and the right icon. Both fillers take the extra width, so the icon-and-name group
	 * sits between them. The labels are kept in fields so that doUpdateFigure can later change
	 * their text, font and icons.
	 */
	protected final IFigure createTitleFigure() {
		titleLeftIconLabel = new Label();
		titleLeftIconLabel.setIcon(CommonImage.BLANK.get());

		titleRightIconLabel = new Label();

		Figure titleFigure = new Figure() {
			public Dimension getPreferredSize(int wHint, int hHint) {
				final Dimension dim =  super.getPreferredSize(wHint, hHint);
				// Plain classes get a grid-fitted height of 5 squares. User classes, and joined
				// classes in data-service mode, keep their natural height plus 25 pixels for the
				// caption drawn above the name.
				if (!isUserClass && (!SHOW_EXPOSED_DS_INFO || !hasDataServiceJoin))
					return Helper.fitSize(dim, 1, 5, getGridSpacing(), null);
				return dim.getExpanded(0, MUSER_EXTRA_HEIGHT);
			}

			public void paint(Graphics graphics) {
				super.paint(graphics);

				Rectangle rect = getBounds();
				// The rule sits 3 pixels above the bottom edge and separates the title from the
				// graph attributes below it.
				if (hasGraphAttributes)
					graphics.drawLine(rect.x, rect.y + rect.height
							- 4 + 1, rect.x
							+ rect.width - 1, rect.y + rect.height
							- 4 + 1);

				if (isUserClass) {
					Color bkColor = graphics.getForegroundColor();
					try {
						graphics.setForegroundColor(ColorConstants.black);
						Point pt = Controls.textExtent(
								SINGLETON_TEXT, Displays.getDisplay(),
								graphics.getFont());

						// Centres the caption horizontally and puts it half a text height below
						// the title's top; a 200-wide title with 80x14 text gives an offset of
						// (60, 7).
						int x = (rect.width - pt.x) / 2;
						int y = pt.y / 2;
						org.eclipse.draw2d.geometry.Point loc = rect
								.getLocation().getTranslated(x, y);

						graphics.drawString(SINGLETON_TEXT, loc);
					} finally {
						graphics.setForegroundColor(bkColor);
					}
				} else if (SHOW_EXPOSED_DS_INFO && hasDataServiceJoin) {
					Color bkColor = graphics.getForegroundColor();
					try {
						// Builds, for example, "[ORDERS] (View)"; a null mapping gives "[]".
						String str = "[" + Strings.nullToEmpty(mappingInfo) + "]" + (isView ? " (View)" : "");
						graphics.setForegroundColor(ColorConstants.black);
						Point pt = Controls.textExtent(
								str, Displays.getDisplay(),
								graphics.getFont());

						int x = (rect.width - pt.x) / 2;
						int y = pt.y / 2;
						org.eclipse.draw2d.geometry.Point loc = rect
								.getLocation().getTranslated(x, y);

						graphics.drawString(str, loc);
					} finally {
						graphics.setForegroundColor(bkColor);
					}
				}

				if (WebMLFigureConstants.IFML_SHOW_BORDER) {
					graphics.pushState();
					try {
						Rectangle rect2 = getBounds().getCropped(new Insets(0, 0, 1, 1));
						graphics.setBackgroundColor(ColorConstants.cyan);
						graphics.setForegroundColor(ColorConstants.blue);
						graphics.drawRectangle(rect2);
					} finally {
						graphics.restoreState();
						graphics.popState();
					}
				}
			}
		};
		// Pads the title by 4 pixels at the top and sides, with none at the bottom.
		titleFigure.setBorder(new MarginBorder(4, 4, 0, 4));

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 5;
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		titleFigure.setLayoutManager(gridLayout);

		IFigure fooLeftFigure = new Figure();
		fooLeftFigure.setLayoutManager(new BorderLayout());
		titleFigure.add(fooLeftFigure, new GridData(SWT.FILL, SWT.FILL, true,
				false));
		titleFigure.add(titleLeftIconLabel, new GridData(SWT.BEGINNING,
				SWT.FILL, false, false));

		nameLabel = new Label() {
			
			public Rectangle getBounds() {
				// Returns a shifted copy, leaving the stored bounds unchanged, so the name paints
				// below the caption. For a 16-pixel-high label the shift is 25 - 8 + 3 = 20
				// pixels.
				Rectangle bounds = super.getBounds();
				if (isUserClass || (SHOW_EXPOSED_DS_INFO && hasDataServiceJoin) ) {
					bounds = bounds.getCopy();
					bounds.y += (MUSER_EXTRA_HEIGHT - bounds.height/2 + 3);
				}
				return bounds;
			}
			
			@Override
			public void paint(Graphics graphics) {
				super.paint(graphics);

				// The blue debug outline is drawn only when IGridableFigure.DEBUG is set.
				if (!IGridableFigure.DEBUG)
					return;

				graphics.pushState();

				try {
					Rectangle rect = getBounds().getCropped(
							new Insets(0, 0, 1, 1));
					graphics.setBackgroundColor(ColorConstants.cyan);
					graphics.setForegroundColor(ColorConstants.blue);
					graphics.drawRectangle(rect);
				} finally {
					graphics.restoreState();
					graphics.popState();
				}
			}
		};
		nameLabel.setForegroundColor(ColorConstants.black);
		// This font is only the starting value; doUpdateFigure replaces it with bold or
		// bold-italic on every update.
		nameLabel.setFont(getTitleFont());
		GridData nameGridData = new GridData(SWT.BEGINNING, SWT.FILL, false,
				false);
		nameGridData.horizontalIndent = 2;
		titleFigure.add(nameLabel, nameGridData);

		Figure f = new Figure();
		f.setLayoutManager(new BorderLayout());
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		titleFigure.add(f, gridData);
		
		titleFigure.add(titleRightIconLabel, new GridData(SWT.BEGINNING, SWT.FILL,
				false, false));

		return titleFigure;
	}

	protected final org.eclipse.draw2d.geometry.Point getDirectEditAbsoluteLocation() {
		// Copies the location before translating it, so the label's own bounds are not altered.
		org.eclipse.draw2d.geometry.Point loc = nameLabel.getLocation().getCopy();
		translateToAbsolute(loc);
		return loc;
	}

	
	@Override
	protected final void updateWebFigure(IDomainClass model,
			MFScrollingGraphicalViewer editPartViewer) {
		// This only logs; the update carries on.
		if (model instanceof ITransparencyElement)
			Logs.logError("Missing button able to show/hide this figure "+this);
		

		computeMustBeHidden(model, editPartViewer);

		// computeNameText must run before doUpdateFigure, because it sets hasDataServiceJoin,
		// which doUpdateFigure reads when it picks the background.
		nameLabel.setText(computeNameText(model));
		doUpdateFigure(model, editPartViewer);
		repaint();
	}

	private String computeNameText(IMFElement model) {
		String name = WebMLElementLabelProvider.INSTANCE
				.getText(model);
		// Outside data-service mode the label provider's text is returned unchanged.
		if (SHOW_EXPOSED_DS_INFO) {
			// With no root element the three fields below are not reset, so they keep their values
			// from the previous update.
			if (model.getRootElement() == null)
				return name;
			hasDataServiceJoin = false;
			isView = false;
			mappingInfo = null;
			final IDomainClass dClass = (IDomainClass) model;
			final String serverResource = dClass.valueOf("@serverResource");
			// A non-empty @serverResource marks the class as joined. Otherwise a service class
			// must reference this exact instance (identity comparison), and the name then gets its
			// @id appended, for example "Order [c1]".
			if (!Strings.isNullOrEmpty(serverResource)) {
				mappingInfo = serverResource;
				hasDataServiceJoin = true;
			} else {
				IDataServices dataServices = dClass.getWebProject()
						.getDomainModel().getDataServices();
				if (dataServices != null) {
					for (IServiceClass serviceClass : dataServices
							.getServiceClassList()) {
						if (serviceClass.getDomainClass() == dClass) {
							hasDataServiceJoin = true;
							mappingInfo = dClass.valueOf("@db:table");
							isView = "true".equalsIgnoreCase(dClass.valueOf("db:isView"));
							
							return name + " ["+dClass.valueOf("@id")+ "]";
						}
					}
				}
			}
		}
		return name;
	}

	private void doUpdateFigure(IDomainClass dClass,
			GraphicalViewer editPartViewer) {
		hasGraphAttributes = !dClass.getGraphAttributeList().isEmpty();
		
		String id = dClass.valueOf("@id");
		// Only the ids "MUser" and "WUser" get the singleton caption and the taller title.
		isUserClass = "MUser".equals(id) || "WUser".equals(id);

		// Later steps override earlier ones: the default colour, then a volatile colour chosen by
		// the application or other scope, then the package's custom middle colour, then cyan for
		// joined classes in data-service mode.
		bgColor = BG_COLOR;
		if (DomainModelHelper.isVolatile(dClass)) {
			if ("application".equals(dClass.valueOf("@volatileScope"))) {
				bgColor = BG_VOLATILE_APP_COLOR;
			} else {
				bgColor = BG_VOLATILE_COLOR;
			}
		}
		
		IMFElement parent = dClass.getParentElement();
		if (parent instanceof IPackage
				&& "true".equalsIgnoreCase(((IPackage) parent).valueOf("@gr:colorOnlyOnEntity"))) {

			Color customMiddleColor = null;
			// Any failure while reading the package colours is swallowed and leaves the colour
			// chosen so far.
			try {
				customMiddleColor = PackageColorsManager.getDefault()
						.getCustomColors(parent).middleColor;
			} catch (Throwable th) {
			}

			if (customMiddleColor != null) {
				bgColor = customMiddleColor;
			}
		}
		
		if (SHOW_EXPOSED_DS_INFO &&  hasDataServiceJoin) {
			bgColor = ColorConstants.cyan;
		}

		if (dClass.hasVRules()) {
			titleRightIconLabel.setIcon(ValidationImage.VALIDATION_RULE.get());
		} else {
			titleRightIconLabel.setIcon(CommonImage.BLANK.get());
		}
		// A class with a non-empty @derivationQuery, or whose db:isView is "true", gets a
		// bold-italic name.
		if (!dClass.valueOf("@derivationQuery").equals("")
				|| dClass.valueOf("@db:isView").equals("true")) {
			nameLabel.setFont(FontHelper.BOLD_ITALIC_FONT);
		} else {
			nameLabel.setFont(FontHelper.BOLD_FONT);
		}

	}

	/**
	 * {@inheritDoc}
	 */
	public final void paintFigureBorder(Graphics graphics) {
		// Uses a line width of at least 2 and shrinks the bounds by 1 on each side before drawing.
		graphics.setLineWidth(Math.max(graphics.getLineWidth(), 2));
		PrecisionRectangle bounds = new PrecisionRectangle(
				getFigureForBorder().getBounds().getCopy().getCopy().shrink(1, 1));
		graphics.drawRectangle(bounds);
	}

	protected void fillFigure(Graphics graphics) {
		Color bkColor = graphics.getBackgroundColor();
		try {
			// Translates to the figure's origin and zeroes the rectangle's position, so both fills
			// use local coordinates.
			Rectangle r = getBounds().getCopy();
			graphics.translate(r.getLocation());
			r.y = 0;
			r.x = 0;

			// First fills the whole area with the incoming background colour, then paints bgColor
			// over it. It covers the whole area when there are no graph attributes; otherwise it
			// covers only a header band 23 pixels high, or 43 when the title carries the extra
			// caption.
			graphics.fillRectangle(r);
			graphics.setBackgroundColor(bgColor);
			if (hasGraphAttributes) {
				r.height = 23;
				if (isUserClass || (SHOW_EXPOSED_DS_INFO && hasDataServiceJoin))
					r.height += 20;
			}

			graphics.fillRectangle(r);
		} finally {
			graphics.setBackgroundColor(bkColor);
		}
	}

	protected LayoutManager createContentPanelLayoutManager() {
		// Stacks the content children vertically with no gap between them.
		ToolbarLayout toolBarLayout = new ToolbarLayout(false);
		toolBarLayout.setSpacing(0);
		return toolBarLayout;
	}

	public void fillCustomCommentContent(IFigure contentFigure, IMFElement model) {
		DomainClassFigureHelper.fillCustomCommentContent(contentFigure, (IDomainClass) model);
	}
	
	public void fillExtraTitleCommentContent(IFigure extraTitleFigure, IMFElement model) {
		DomainClassFigureHelper.fillExtraTitleCommentContent(extraTitleFigure, (IDomainClass) model);
	}

	protected ManhattanRaysProvider getManhattanRaysProvider() {
		return new DomainModelNodeManhattanRaysProvider(this);
	}

}
