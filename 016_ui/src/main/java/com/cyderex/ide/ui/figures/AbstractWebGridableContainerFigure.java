/*
 * Draws a container node as an inner framed box stacked vertically: a title row with optional
 * marker texts and status icons, a separator line, the content pane and a footer with a top rule.
 * handlePreAddChildren must run before updateWebFigure, addContentPaneFigure and painting, because
 * it builds the inner, content-container and footer figures and the toggle button that those
 * methods use. updateWebFigure reads the model into the name, icon list and four flags, lazily
 * measures the marker texts into static widths shared by every instance, and computes
 * minTitleWidth. The inner figure widens itself to minTitleWidth, and paintTitle draws from the
 * same fields.
 */
package com.cyderex.ide.ui.figures;

import static com.google.common.base.Preconditions.checkState;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.graphics.JFaceFont;
import com.cyderex.commons.eclipse.ui.widgets.Controls;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.IGridableFigure;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.ICustomDescriptorElement;
import com.cyderex.ide.model.IDefaultElement;
import com.cyderex.ide.model.IGenericLandmarkContributor;
import com.cyderex.ide.model.IHomeViewElement;
import com.cyderex.ide.model.ILocalizedElement;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IProtectedElement;
import com.cyderex.ide.model.ISecureElement;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * Base figure for gridable containers, drawing a titled frame with an optional
 * footer around the contained elements.
 */
abstract class AbstractWebGridableContainerFigure<E extends IWebMLElement> extends AbstractWebMLNodeGridableFigure<E>
  implements IWebGridableContainerFigure, ISurroundingFigure {
  /**
   * Origin of the title row inside the inner figure; also the base of the direct-edit location,
   * and counted twice in minTitleWidth as left and right padding.
   */
  private static final Point TITLE_OFFSET = new Point(10, 5);

  private static final int TITLE_ICON_WIDTH = 16;
  final static int TITLE_ICON_SPACING = 2;

  private static final String DEFAULT_TITLE = "[D]"; //$NON-NLS-1$
  private static final String LANDMARK_TITLE = "[L]"; //$NON-NLS-1$
  private static final String MASTER_TITLE = "[Master]"; //$NON-NLS-1$
  private static final String XOR_TITLE = "[XOR]"; //$NON-NLS-1$

  /**
   * The four marker widths stay null until updateWebFigure first measures them; each is the text
   * extent plus a 2-pixel gap, and they are static, so they are shared by all instances.
   */
  private static Integer DEFAULT_TEXT_WITH;

  private static Integer LANDMARK_TEXT_WITH;

  private static Integer MASTER_TEXT_WITH;

  private static Integer XOR_TEXT_WITH;

  static {
    // Verifies that the inherited insets and icon constants have the values the hard-coded offsets
    // here rely on; a failure is logged and, with debugging enabled, stops the JVM.
    try {
      checkState(10 == DEAD_ZONE_INSETS.left);
      checkState(15 == DEAD_ZONE_INSETS.top);
      checkState((TITLE_ICON_WIDTH / 2) > TITLE_ICON_SPACING);
      checkState(TITLE_ICON_WIDTH == 16);
    } catch (Throwable e) {
      e.printStackTrace();
      Logs.logError(e, null);
      if (MFDebugHelper.ENABLED) {
        System.exit(-1);
      }
    }
  }

  private static final MarginBorder CONTENT_PANE_MARGIN = new MarginBorder(CONTENT_PANE_INSETS);
  private static final MarginBorder DEAD_ZONE_MARGIN = new MarginBorder(DEAD_ZONE_INSETS);
  /**
   * Returned by createContentPaneBorder: 20 pixels top and 25 left, none at bottom or right.
   */
  private static final MarginBorder SORROUNDING_MARGIN = new MarginBorder(20, 25, 0, 0);
  
  /**
   * Rebuilt on every updateWebFigure call and drawn left to right in insertion order.
   */
  private final List<Image> icons = Lists.newArrayList();
  private boolean isLandmark;
  private boolean isDefault;
  private boolean isMaster;
  private boolean isXor;

  private ToggleButtonPart showHideToggleButton;

  private IFigure contentPaneContainerFigure;

  private IFigure innerFigure;

  private IFigure footerFigure;
  
  private String name;
  /**
   * Lower bound on the inner figure's preferred width, recomputed on each updateWebFigure call.
   */
  private int minTitleWidth;

  

  /**
   * @param bgColor the background color passed to the superclass.
   */
  protected AbstractWebGridableContainerFigure(Color bgColor) {
    super(bgColor);
    // This figure is transparent, so the dead-zone margin around the inner box shows the diagram
    // behind it; only the inner figure fills a background.
    setOpaque(false);
    setBorder(DEAD_ZONE_MARGIN);
  }

  @Override
  public final MarginBorder createContentPaneBorder() {
    return SORROUNDING_MARGIN;
  }

  protected void handlePreAddChildren() {
    // The minimum size equals the preferred size, so a layout cannot shrink the box below the
    // width that minTitleWidth enforces.
    innerFigure = new Figure() {
      @Override
      public Dimension getMinimumSize(int wHint, int hHint) {
        return getPreferredSize(wHint, hHint);
      }
      @Override
      public Dimension getPreferredSize(int wHint, int hHint) {
        Dimension dim = super.getPreferredSize(wHint, hHint);
        dim.width = Math.max(dim.width, minTitleWidth);
        return dim;
      }

      @Override
      public void paintFigure(Graphics graphics) {
        try {
          Rectangle rect = getBounds().getCopy();          
          // Translating to the bounds' origin and zeroing the rectangle lets the title, separator
          // and button offsets be written in local coordinates.
          graphics.translate(rect.getLocation());
          
          rect.y = rect.x = 0; 
          
          graphics.fillRectangle(rect);

          paintTitle(graphics);        

          graphics.drawLine(10, 25, rect.width - 10, 25);

          if (showHideToggleButton != null) {
            // Places the toggle button 8 pixels in from the right edge; for a width of 200 it sits
            // at x 176, y 5.
            Point localLocation = new Point(rect.width - TITLE_ICON_WIDTH - 8, 5);
            showHideToggleButton.drawImage(graphics,localLocation);
          }
          
          // Shrinking by one pixel keeps the right and bottom edges of the outline inside the
          // bounds.
          rect.width--;
          rect.height--;
          graphics.drawRectangle(rect);
        } catch (Throwable exception) {
          Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
        }
      }

    };

    innerFigure.setOpaque(false);
    innerFigure.setFont(getTitleFont());
    innerFigure.setForegroundColor(getForegroundColor());
    innerFigure.setBackgroundColor(getBackgroundColor());
    
    // handlePreAddChildren may run only once per figure; a second call fails here before building
    // duplicate children.
    checkState(showHideToggleButton == null);
    showHideToggleButton = new ShowHideButtonPart(innerFigure);
    
    innerFigure.setLayoutManager(new ToolbarLayout());
    add(innerFigure);

    contentPaneContainerFigure = new Figure();
    contentPaneContainerFigure.setLayoutManager(new ToolbarLayout());
    contentPaneContainerFigure.setBorder(CONTENT_PANE_MARGIN);
    innerFigure.add(contentPaneContainerFigure);

    footerFigure = new Figure() {
      @Override
      public Dimension getPreferredSize(int wHint, int hHint) {        
        Dimension dim = super.getPreferredSize(wHint, hHint);
        // An empty footer keeps its empty size and takes no room; a non-empty one is passed
        // through the grid helper with the grid spacing.
        if (!dim.isEmpty()){
          return IGridableFigure.Helper.fitSize(dim, 1, 1,getGridSpacing(), null);
        }        
        return dim;
      }      
      protected void paintFigure(Graphics graphics) {
        Rectangle b = getBounds();
        // Only a top rule is drawn, separating the footer from the content above it.
        graphics.drawLine(b.x, b.y, b.x + b.width - 1, b.y);
      }
    };
    footerFigure.setOpaque(false);
    footerFigure.setFont(getTitleFont());
    footerFigure.setLayoutManager(new ToolbarLayout());
    innerFigure.add(footerFigure);    
  }
 
  private void paintTitle(Graphics graphics) {
    Color oldColor = graphics.getForegroundColor();
    Font oldFont = graphics.getFont();
    graphics.setForegroundColor(ColorConstants.black);
    try {
      graphics.setForegroundColor(ColorConstants.black);
      graphics.setFont(JFaceFont.DEFAULT_FONT.get());

      // The static offset is copied because pt.x advances as each part is drawn.
      Point pt = TITLE_OFFSET.getCopy();

      // Parts are drawn as Master, XOR, icons, Landmark, Default, then the name. For example, a
      // master with two icons starts the icons at 10 plus the master width, and the next part
      // starts 36 pixels further right. The flags are set only in updateWebFigure, which measures
      // the widths in the same call.
      if (isMaster) {
        graphics.drawText(MASTER_TITLE, pt);
        pt.x += MASTER_TEXT_WITH;
      }

      if (isXor) {
        graphics.drawText(XOR_TITLE, pt);
        pt.x += XOR_TEXT_WITH;
      }
     
      for (Image icon : icons) {
        graphics.drawImage(icon, pt);
        pt.x += TITLE_ICON_WIDTH + TITLE_ICON_SPACING;
      }
      
      if (isLandmark) {
        graphics.drawText(LANDMARK_TITLE, pt);
        pt.x += LANDMARK_TEXT_WITH;
      }
      
      if (isDefault) {
        graphics.drawText(DEFAULT_TITLE, pt);
        pt.x += DEFAULT_TEXT_WITH;
      }
      graphics.setFont(getTitleFont());
      graphics.drawText(name, pt);

    } finally {
      graphics.setForegroundColor(oldColor);
      graphics.setFont(oldFont);
    }
  }

  @Override
  protected IFigure addContentPaneFigure(IFigure contentPaneFigure) {
    // Content children go into the content container, which sits inside the inner box between the
    // title and the footer.
    contentPaneContainerFigure.add(contentPaneFigure);
    return contentPaneFigure;
  }

  @Override
  protected int getContentFigureHorizontalSquares() {
    return 18;
  }

  @Override
  protected int getContentFigureVerticalSquares() {
    return 19;
  }

  /** {@inheritDoc} */
  @Override
  public IFigure getFigureForBorder() {
    // Border painting targets the inner box rather than this figure's outer bounds, which include
    // the dead zone.
    return innerFigure;
  }

  /** {@inheritDoc} */
  @Override
  public void paintFigureBorder(Graphics graphics) {
    // The border line is at least 2 pixels wide, or wider if the graphics already use a wider
    // line.
    graphics.setLineWidth((int) Math.max(graphics.getLineWidth(), 2.0f));
    PrecisionRectangle bounds = new PrecisionRectangle(getInnerFigureBoundsCopy());
    graphics.drawRectangle(bounds);
  }

  @Override
  protected void paintFigure(Graphics graphics) {
    // Outside debug mode this figure paints nothing itself.
    if (IGridableFigure.DEBUG) {
      Rectangle b = getBounds().getCopy();
      b.width--;
      b.height--;
      graphics.drawRectangle(b);
    } 
  }

  private Rectangle getInnerFigureBoundsCopy() {
    return innerFigure.getBounds().getCopy();
  }

  /**
   * Starts at the title row, not at the name text, converted to absolute coordinates.
   */
  protected final Point getDirectEditAbsoluteLocation() {
    Point loc = getInnerFigureBoundsCopy().getLocation();
    loc.translate(TITLE_OFFSET);
    translateToAbsolute(loc);
    return loc;
  }

  @Override
  protected final void updateWebFigure(E model, MFScrollingGraphicalViewer editPartViewer) {
    computeMustBeHidden(model, editPartViewer);

    name = WebMLElementLabelProvider.INSTANCE.getText(model);
    
    icons.clear();

    if (model instanceof IHomeViewElement && ((IHomeViewElement) model).isHome()) {
      icons.add(WebMLImages.HOME.get());
    }
    if (model instanceof IProtectedElement && Boolean.valueOf(((IProtectedElement) model).isProtected()).booleanValue()) {
      icons.add(WebMLImages.KEY.get());
    }
    if (model instanceof ISecureElement && Boolean.valueOf(((ISecureElement) model).isSecureLocally()).booleanValue()) {
      icons.add(WebMLImages.LOCK.get());
    }
    if (model instanceof ILocalizedElement && Boolean.valueOf(((ILocalizedElement) model).isLocalized()).booleanValue()) {
      icons.add(WebMLImages.I18N.get());
    }
    if (model instanceof ICustomDescriptorElement && Boolean.valueOf(((ICustomDescriptorElement) model).useCustomDescriptor()).booleanValue()) {
      icons.add(WebMLImages.CUSTOM_DESCRIPTOR.get());
    }

    isLandmark = model instanceof IGenericLandmarkContributor && ((IGenericLandmarkContributor) model).contributeLandmarks();
    isDefault = model instanceof IDefaultElement && ((IDefaultElement) model).isDefault();
    isMaster = model instanceof IMasterContainer;
    isXor = model instanceof IAlternative;
    
    // The button exists only after handlePreAddChildren has run.
    if (showHideToggleButton != null) {
      showHideToggleButton.setElement(model);
    }
    
    // Each width is measured once, with the title font of the first figure to update, and reused
    // by all later instances.
    if (LANDMARK_TEXT_WITH == null) {
      LANDMARK_TEXT_WITH = Controls.textExtent(LANDMARK_TITLE, Displays.getDisplay(), getTitleFont()).x + 2;
      checkState(LANDMARK_TEXT_WITH > 2);
    }

    if (DEFAULT_TEXT_WITH == null) {
      DEFAULT_TEXT_WITH = Controls.textExtent(DEFAULT_TITLE, Displays.getDisplay(), getTitleFont()).x + 2;
      checkState(DEFAULT_TEXT_WITH > 2);
    }

    if (MASTER_TEXT_WITH == null) {
      MASTER_TEXT_WITH = Controls.textExtent(MASTER_TITLE, Displays.getDisplay(), getTitleFont()).x + 2;
      checkState(MASTER_TEXT_WITH > 2);
    }
    
    if (XOR_TEXT_WITH == null) {
      XOR_TEXT_WITH = Controls.textExtent(XOR_TITLE, Displays.getDisplay(), getTitleFont()).x + 2;
      checkState(XOR_TEXT_WITH > 2);
    }

    // Example: a 60-pixel name, two icons, the master marker at 50 pixels and the toggle button
    // give 60 + 20 + 36 + 50 + 16 + 20 = 202.
    minTitleWidth = Controls.textExtent(name, Displays.getDisplay(), getTitleFont()).x + (TITLE_OFFSET.x * 2) 
        + icons.size() * (TITLE_ICON_WIDTH + TITLE_ICON_SPACING) 
        + (isLandmark ? LANDMARK_TEXT_WITH : 0)
        + (isDefault ? DEFAULT_TEXT_WITH : 0)
        + (isMaster ? MASTER_TEXT_WITH : 0)
        + (isXor ? XOR_TEXT_WITH : 0)
        + (showHideToggleButton != null ? TITLE_ICON_WIDTH : 0)
        + 20;
    try {
      // A failing footer update is logged so that the revalidation below still happens.
      updateFooterFigure(footerFigure);
    } catch (Throwable exception) {
      Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
    }
    
    // Revalidation makes the layout pick up the new minTitleWidth and footer content.
    innerFigure.revalidate();
    
  }

  /**
   * Subclasses override this hook to fill the footer; by default the footer stays empty and takes
   * no room.
   */
  protected void updateFooterFigure(IFigure figure) {
    
  }

  @Override
  protected LayoutManager createContentPanelLayoutManager() {
    // The content panel places children at explicit rectangle constraints instead of stacking
    // them.
    return new XYLayout();
  }

}
