/*
 * Draws a domain class node. `doUpdateFigure` reads the class model and caches three values:
 * whether the class has graph attributes, whether its `@id` is "MUser", and the body color. The
 * painting and sizing overrides then read those cached values. `fillFigure` paints the body, the
 * MUser case gets a "<<Singleton>>" caption above a lowered name label in a taller title, and the
 * border overrides set the node's margins in grid squares. Because painting only reads the cached
 * fields, a model change shows only after `doUpdateFigure` has run.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.eclipse.ui.widgets.Controls;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.ide.components.ui.graphics.ValidationImage;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;

public final class DomainClassFigureOld
    extends AbstractWebMLNodeGridableFigure2<IDomainClass>
    implements ISurroundingFigure {

  /**
   * Default body color; `doUpdateFigure` resets `bgColor` to it on every update before applying
   * the volatile or package overrides.
   */
  private static final Color BG_COLOR =
      new Color(null, 201, 222, 202); // 0xc9, 0xde, 0xca
  private static final Color BG_VOLATILE_COLOR =
      new Color(null, 220, 220, 220);
  private static final Color BG_VOLATILE_APP_COLOR =
      new Color(null, 180, 180, 210);

  /**
   * Chosen by `doUpdateFigure` and painted by `fillFigure`.
   */
  private Color bgColor = BG_COLOR;
  /**
   * True when the class has at least one graph attribute; it limits the colored fill to the title
   * band and enables the line under the title.
   */
  private boolean hasGraphAttributes;
  private boolean isMUserClass;

  public static final String SINGLETON_TEXT = "<<Singleton>>";

  /**
   * Pixels added to the title's preferred height, also used to push the name label down.
   */
  private static final int MUSER_EXTRA_HEIGHT = 25;

  public DomainClassFigureOld() {
    super(ColorConstants.white);
  }

  @Override
  protected int getTitleLeftIconsCount() {
    return 1;
  }

  @Override
  protected int getTitleRightIconsCount() {
    // Mirrors the left count, so there is one icon slot on each side; `doUpdateFigure` fills both
    // slots.
    return getTitleLeftIconsCount();
  }

  @Override
  protected void fillFigure(final Graphics graphics) {
    final Color bkColor = graphics.getBackgroundColor();

    try {

      // Works on a copy so the translation and height changes below never alter the figure's own
      // bounds.
      Rectangle r = this.getBounds().getCopy();

      // Moves the origin to the figure's top-left corner so the rectangle can be zeroed and drawn
      // in local coordinates.
      graphics.translate(r.getLocation());
      r.y = 0;
      r.x = 0;
      // The first fill uses whatever background the Graphics already holds and covers the whole
      // figure before the colored part goes on top.
      graphics.fillRectangle(r);
      graphics.setBackgroundColor(bgColor);
      // With graph attributes only the title band gets `bgColor`: 23 pixels, or 43 (23 + 20) for
      // MUser, so the attribute area keeps the first fill. Otherwise the whole body is colored.
      if (hasGraphAttributes) {
        r.height = 23;
        if (isMUserClass) {
          r.height += 20;
        }
      }
      graphics.fillRectangle(r);

    } finally {
      // Restores the caller's background even if painting throws.
      graphics.setBackgroundColor(bkColor);
    }

  }

  @Override
  protected Dimension getTitleFigurePreferredSize(Dimension dim) {
    if (isMUserClass) {
      // For example, a preferred title height of 30 becomes 55 before the superclass computes the
      // title size.
      dim = dim.getExpanded(0, MUSER_EXTRA_HEIGHT);
    }
    return super.getTitleFigurePreferredSize(dim);
  }

  @Override
  protected Rectangle recomputeNameLabelBounds(Rectangle bounds) {
    if (isMUserClass) {
      bounds = bounds.getCopy();
      // Moves the label down by 25 minus half its height plus 3. A 16-pixel label moves 25 - 8 + 3
      // = 20 pixels, which leaves room above it for the caption. The copy keeps the caller's
      // rectangle unchanged.
      bounds.y += MUSER_EXTRA_HEIGHT - bounds.height / 2 + 3;
      return bounds;
    }
    return super.recomputeNameLabelBounds(bounds);
  }

  @Override
  protected void fillTitleFigure(final Graphics graphics,
                                 final Rectangle rect,
                                 int indent) {
    // Only the MUser class paints anything here; for every other class this override draws nothing
    // in the title.
    if (isMUserClass) {
      // Despite its name, this holds the foreground color, which is restored in the finally block.
      final Color bkColor = graphics.getForegroundColor();

      try {
        graphics.setForegroundColor(ColorConstants.black);
        Point pt = Controls.textExtent(SINGLETON_TEXT, Displays.getDisplay(),
                                       graphics.getFont());
        // Centers the caption horizontally: a 200-wide title and 80-wide text give x = 60. Half
        // the text height places the caption just below the title's top edge.
        int x = (rect.width - pt.x) / 2;
        int y = pt.y / 2;
        org.eclipse.draw2d.geometry.Point loc =
            rect.getLocation().getTranslated(x, y);
        graphics.drawString(SINGLETON_TEXT, loc);
      } finally {
        graphics.setForegroundColor(bkColor);
      }
    }
  }

  @Override
  protected LayoutManager createContentPanelLayoutManager() {
    // Stacks content children vertically with no gap between them.
    final ToolbarLayout toolbarLayout = new ToolbarLayout(false);
    toolbarLayout.setSpacing(0);
    return toolbarLayout;
  }

  @Override
  protected void doUpdateFigure(IDomainClass dClass,
                                GraphicalViewer editPartViewer) {
    hasGraphAttributes = !dClass.getGraphAttributeList().isEmpty();
    isMUserClass = "MUser".equals(dClass.valueOf("@id"));
    // Reset before the overrides, so a class that stops being volatile, or whose package color is
    // removed, goes back to the default.
    bgColor = BG_COLOR;
    if (DomainModelHelper.isVolatile(dClass)) {
      if ("application".equals(dClass.valueOf("@volatileScope")))
        bgColor = BG_VOLATILE_APP_COLOR;
      else
        bgColor = BG_VOLATILE_COLOR;
    }

    final IMFElement parent = dClass.getParentElement();
    // The package color is applied after the volatile choice, so it wins over it. It applies only
    // when the parent package's `@gr:colorOnlyOnEntity` is "true", ignoring case.
    if (parent instanceof IPackage) {
      // override fill body fill color if custom color is set
      if ("true".equalsIgnoreCase(((IPackage) parent).valueOf("@gr:colorOnlyOnEntity"))) {
        Color customMiddleColor = null;
        // Any failure while reading the package colors, including Errors, leaves `bgColor` as
        // already chosen; a null middle color does the same.
        try {
          customMiddleColor = PackageColorsManager.getDefault()
              .getCustomColors(parent).middleColor;
        } catch (Throwable e) {
          // keep the default color
        }
        if (customMiddleColor != null)
          bgColor = customMiddleColor;
      }
    }

    // The left slot is always blank. The right slot shows the validation-rule image only when the
    // class has validation rules.
    setTitleLeftIcon(CommonImage.BLANK.get(), 0);
    if (dClass.hasVRules()) {
      setTitleRightIcon(ValidationImage.VALIDATION_RULE.get(), 0);
    } else {
      setTitleRightIcon(CommonImage.BLANK.get(), 0);
    }

    // Bold italic marks a class with a non-empty `@derivationQuery` or a `@db:isView` of exactly
    // "true"; every other class gets plain bold.
    if (dClass.valueOf("@derivationQuery").equals("")
        && !dClass.valueOf("@db:isView").equals("true"))
      setNameFont(FontHelper.BOLD_FONT);
    else
      setNameFont(FontHelper.BOLD_ITALIC_FONT);

  }

  @Override
  protected void drawTitleButtomLine(final Graphics graphics,
                                     final Rectangle rect,
                                     final int indent) {
    // No separator line is drawn under the title when the class has no graph attributes.
    if (!hasGraphAttributes)
      return;
    // For example, `rect.y` 10, height 30 and indent 4 give y = 37.
    final int y = rect.y + rect.height - indent + 1;
    graphics.drawLine(rect.x, y, rect.x + rect.width - 1, y);
  }

  @Override
  protected String computeNameText(IMFElement model) {
    return WebMLElementLabelProvider.INSTANCE.getText(model);
  }

  @Override
  protected boolean isCenteredTitle() {
    return true;
  }

  @Override
  protected boolean useShowHideToggleButton() {
    return false;
  }

  @Override
  protected int getTopBorderSquares(int defaultBottomBorderSquares) {
    // Border margins in grid squares ignore the passed default: none at the top, two at the left
    // and one at the bottom.
    return 0;
  }

  @Override
  protected int getLeftBorderSquares(int defaultBottomBorderSquares) {
    return 2;
  }

  @Override
  protected int getBottomBorderSquares(int defaultBottomBorderSquares) {
    return 1;
  }

  @Override
  protected int getContentFigureVerticalSquares() {
    return 0;
  }

  public void fillCustomCommentContent(final IFigure contentFigure,
                                       final IMFElement model) {
    // The cast requires the model to be an `IDomainClass`; any other element throws
    // ClassCastException. The same holds for the title variant below.
    DomainClassFigureHelper.fillCustomCommentContent(contentFigure,
                                                     (IDomainClass)model);
  }

  public void fillExtraTitleCommentContent(final IFigure extraTitleFigure,
                                           final IMFElement model) {
    DomainClassFigureHelper.fillExtraTitleCommentContent(extraTitleFigure,
                                                         (IDomainClass)model);
  }

}
