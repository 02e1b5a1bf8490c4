/*
 * Shows a row for a custom location that sits on a screen and is unused by that screen's grid. The
 * row holds an abbreviated label, a link to customize the location, and a scaled preview of the
 * grid of a same-named custom location found in one of the edited page's effective toolbars.
 * Callers test a location with isEnabled, call createControl once, then call setInput. setInput
 * finds the inherited location, rebuilds the preview image and redraws; the paint listeners read
 * that image, its size and the current IDE position. Clicking the link sends a PerformEvent with
 * both locations to each registered IPartListener, and after dispose the public methods throw
 * IllegalStateException.
 */
package com.cyderex.ide.ui.grid.grsys.views;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.core.WRContext;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.core.operations.CustomLocationClipboardHandler;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.ICustomLocationContainer;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.editparts.PreviewGridDrawer;
import com.cyderex.ide.ui.grid.views.LayoutViewerEditorPart;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.model.query.layout.LocationInfo.IdePosition;
import com.cyderex.model.query.mobile.MobileExplorer;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;

final class CustomLocationReadyToBeCustomizedPart {

  /**
   * Receives the event sent when the user clicks the customize link.
   */
  public interface IPartListener {
    public void perform(PerformEvent pe);
  }

  /**
   * Shared fallback preview owned by PreviewGridDrawer, so disposeImage never disposes it.
   */
  private static final Image DEFAULT_GRID_IMAGE =
      PreviewGridDrawer.GRID_ICON_IMG;

  /**
   * Right margin reserved inside the center panel; the right border is drawn this many pixels
   * before the panel's edge, so this strip stays outside the frame.
   */
  static final int HIDDEN_SCROLLBAR_WIDTH = 20;

  /**
   * Text of the link anchor; the selection handler compares event.text with it, because an SWT
   * Link without an href reports the anchor's text.
   */
  private static final String ANCHOR_TEXT =
      CustomLocationClipboardHandler.CUSTOMIZE_CONTENT_PROPERTY.getLabel();

  private final GrSysViewPageConfiguration fConfiguration;
  private boolean disposed;
  private Composite fControlPanel;
  private Composite fPreviewPanel;
  private Composite fCenterPanel;
  private Label fTextLabel;
  private Link fLinkControl;

  private ICustomLocation fCustomLocation; // ready to be customized but not
                                           // customized yet
  private ICustomLocation fInheritedCustomLocation;

  /**
   * Preview image and its pixel size, set together in setInput; paintPreviewPanel stretches the
   * whole image using these sizes.
   */
  private Image fPreviewImage;
  private int fPreviewWidth;
  private int fPreviewHeight;

  CustomLocationReadyToBeCustomizedPart(GrSysViewPageConfiguration configuration) {
    fConfiguration = configuration;
  }

  public final boolean isDisposed() {
    return disposed;
  }

  /**
   * The flag is set in finally, so even a failing cleanup marks the part disposed, and a second
   * call then throws IllegalStateException.
   */
  public void dispose() {
    checkState();
    try {
      doDispose();
    } finally {
      disposed = true;
    }
  }

  private void disposeImage() {
    try {
      /*
       * Do not dispose the default grid icon!
       */
      if (fPreviewImage == DEFAULT_GRID_IMAGE) return;
      if (fPreviewImage != null && !fPreviewImage.isDisposed()) {
        fPreviewImage.dispose();
        fPreviewImage = null;
      }
    } catch (Throwable t) {
      Logs.logError(t, t.getLocalizedMessage(), WRUIPlugin.getDefault()
          .getBundle());
    }
  }

  private void doDispose() {
    fCustomLocation = null;
    fInheritedCustomLocation = null;
    disposeImage();
  }

  private void checkState() {
    Preconditions.checkState(!disposed, "Disposed");
  }

  public Composite createControl(Composite parent) {
    checkState();
    // The panel may be built only once; a second call throws IllegalStateException.
    Preconditions.checkState(fControlPanel == null, "Control already created");
    fControlPanel = createControlPanel(parent);
    Preconditions.checkNotNull(fControlPanel);
    return fControlPanel;
  }

  public Composite getControlPanel() {
    checkState();
    return Preconditions.checkNotNull(fControlPanel);
  }

  private Composite createControlPanel(Composite parent) {
    final Composite panel = new Composite(parent, SWT.NONE) {
      public String toString() {
        return super.toString() + " - "
               + CustomLocationReadyToBeCustomizedPart.this;
      }
    };

    panel.setFont(panel.getParent().getFont());

    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
        .span(1, 1).applyTo(panel);
    // Three columns: the right-aligned label, the bordered center panel and a spacer label;
    // one-pixel top and bottom margins leave room for the separator line.
    GridLayoutFactory.swtDefaults().numColumns(3).equalWidth(false)
        .spacing(4, 0).margins(0, 0).extendedMargins(0, 0, 1, 1)
        .applyTo(panel);

    panel.setBackground(AbstractCustomLocationPart.ALREADY_USED_CUSTOM_LOCATION_BG_COLOR);

    panel.addPaintListener(new PaintListener() {
      public void paintControl(PaintEvent e) {
        try {
          e.gc.setForeground(ColorConstants.lightGray);

          IdePosition idePosition = fConfiguration.getCurrentIdePosition();
          Rectangle bounds = panel.getClientArea();
          // Shrinking the height by one puts the line on the last pixel row inside the area, e.g.
          // height 30 draws at y = 29 rather than on the first row outside.
          bounds.height--;

          // Draws on the bottom edge for TOP and the top edge for BOTTOM; any other position draws
          // no separator.
          if (IdePosition.TOP == idePosition) {
            e.gc.drawLine(bounds.x, bounds.y + bounds.height,
              bounds.x + bounds.width, bounds.y + bounds.height);
          } else if (IdePosition.BOTTOM == idePosition) {
            e.gc.drawLine(bounds.x, bounds.y, bounds.x + bounds.width,
              bounds.y);
          }
        } catch (final Exception ex) {
          Logs.logError(ex, WRUIPlugin.getDefault().getBundle());
        }
      }
    });

    fTextLabel = new Label(panel, SWT.NONE);
    fTextLabel.setAlignment(SWT.RIGHT);
    fTextLabel.setBackground(panel.getBackground());
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).span(1, 1)
        .grab(true, false).hint(60, -1).minSize(60, 0).applyTo(fTextLabel);

    fCenterPanel = new Composite(panel, SWT.NONE);
    fCenterPanel.setFont(fCenterPanel.getParent().getFont());
    fCenterPanel.setBackground(panel.getBackground());
    // The right margin of HIDDEN_SCROLLBAR_WIDTH keeps the link and preview to the left of the
    // right border line drawn by the paint listener below.
    GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0)
        .margins(0, 0)
        .extendedMargins(1, HIDDEN_SCROLLBAR_WIDTH, 1, 1).applyTo(fCenterPanel);
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, true)
        .hint(520, -1).minSize(0, 70).applyTo(fCenterPanel);

    fCenterPanel.addPaintListener(new PaintListener() {
      public void paintControl(PaintEvent e) {
        try {
          // getBounds is relative to the parent, so x and y are reset to 0 to draw in the panel's
          // own coordinates.
          final Rectangle bounds = fCenterPanel.getBounds();

          bounds.x = 0;
          bounds.width -= HIDDEN_SCROLLBAR_WIDTH; // hidden scrollbar width
          bounds.y = 0;
          bounds.height--;

          e.gc.setForeground(ColorConstants.black);

          // With a panel width of 540, the left border is at x = 0 and the right border at x =
          // 520, both spanning rows 0 to height - 1.
          e.gc.drawLine(bounds.x, bounds.y, bounds.x, bounds.y + bounds.height);
          e.gc.drawLine(
            bounds.x + bounds.width,
            bounds.y,
            bounds.x + bounds.width,
            bounds.y + bounds.height
            );

          IdePosition idePosition = fConfiguration.getCurrentIdePosition();

          // The horizontal border goes on the edge opposite the outer panel's separator: top for
          // TOP, bottom for BOTTOM.
          if (IdePosition.TOP == idePosition) {
            e.gc.drawLine(bounds.x, bounds.y, bounds.x + bounds.width,
              bounds.y);
          } else if (IdePosition.BOTTOM == idePosition) {
            e.gc.drawLine(bounds.x, bounds.y + bounds.height, bounds.x
                + bounds.width, bounds.y + bounds.height);
          }
        } catch (final Exception ex) {
          Logs.logError(ex, WRUIPlugin.getDefault().getBundle());
        }
      }
    });

    Label spaceLabel = new Label(panel, SWT.NONE);
    spaceLabel.setBackground(panel.getBackground());
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, true)
        .span(1, 1).hint(60, 5).minSize(0, 5).applyTo(spaceLabel);

    fLinkControl = new Link(fCenterPanel, SWT.WRAP);
    fLinkControl.setBackground(panel.getBackground());
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL)
        .grab(true, false).indent(5, 5).applyTo(fLinkControl);

    fLinkControl.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event event) {
        try {
          if (ANCHOR_TEXT.equals(event.text)) {
            // The source object is this anonymous Listener, not the part; PerformEvent rejects
            // null locations with a NullPointerException, which the catch below logs.
            notifyPerform(new PerformEvent(this, fCustomLocation,
                fInheritedCustomLocation));
          }

        } catch (final Throwable t) {
          Logs.logError(t, t.getLocalizedMessage(), WRUIPlugin.getDefault()
              .getBundle());
        }
      }
    });

    fPreviewPanel = new Composite(fCenterPanel, SWT.NONE);
    fPreviewPanel.setBackground(panel.getBackground());

    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
        .applyTo(fPreviewPanel);
    GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0)
        .margins(0, 0).applyTo(fPreviewPanel);

    fPreviewPanel.addPaintListener(new PaintListener() {
      public void paintControl(PaintEvent e) {
        try {
          paintPreviewPanel(e);
        } catch (final Exception ex) {
          Logs.logError(ex, WRUIPlugin.getDefault().getBundle());
        }
      }
    });

    return panel;
  }

  public void redraw() {
    checkState();
    fControlPanel.redraw();
  }

  private Image recreateImage() {
    // The previous preview is released before a new one is made, except for the shared default
    // image.
    disposeImage();

    Image image = null;

    // Without an inherited location there is nothing to draw, so the default icon is returned.
    if (fInheritedCustomLocation == null) {
      Logs.logWarning("Unexpected state: missing custom location", WRUIPlugin
          .getDefault().getBundle());
      return DEFAULT_GRID_IMAGE;
    }

    try {
      IGrid grid = fInheritedCustomLocation.getGrid();
      IGenericPanelLike ownerPage =
          fInheritedCustomLocation.getParentCustomLocationContainer();

      LayoutViewerEditorPart layoutViewerEditorPart =
          fConfiguration.layoutViewerEditorPart;

      // The preview must come from a page other than the one being edited; a failed check is
      // caught below and yields the default image.
      Preconditions.checkState(layoutViewerEditorPart.getInputPage() != ownerPage);

      GridHelper gridHelper = new GridHelper(ownerPage);

      // Drawn at scale 1.0 on the preview panel's background colour; paintPreviewPanel later
      // stretches it to fit.
      image = PreviewGridDrawer.getPreviewImage(grid, gridHelper, 1.0, true,
        fPreviewPanel.getBackground());
    } catch (final Throwable t) {
      Logs.logError(t, t.getLocalizedMessage(), WRUIPlugin.getDefault()
          .getBundle());
    }

    if (image != null) {
      return image;
    }

    return DEFAULT_GRID_IMAGE;
  }

  private void paintPreviewPanel(PaintEvent e) {
    Rectangle bounds = fPreviewPanel.getBounds();

    // The image goes inside 10 px side margins, 5 px from the top and 40 px high; e.g. a panel 300
    // wide stretches it into 280 x 40 at (10, 5), whatever its aspect ratio.
    bounds.x = 10;
    bounds.width -= bounds.x * 2;

    bounds.y = 5;
    bounds.height = 40;

    e.gc.drawImage(fPreviewImage, 0, 0, fPreviewWidth, fPreviewHeight,
      bounds.x, bounds.y, bounds.width, bounds.height);
  }

  /**
   * Check if the given custom location is ready to be customized.
   * 
   * The constraints are: (1) it must be a useless custom location for the grid;
   * (2) it must be placed in a screen; (3) there is an other custom location
   * with the same name placed in one of the effective toolbars.
   */
  boolean isEnabled(ICustomLocation customLocation) {
    // Checks run cheapest first, so the toolbar search in getInheritedCustomLocation runs only for
    // unused locations placed in a screen.
    if (customLocation == null) return false;
    if (!GridType.isUselessCustomLocation(customLocation)) return false;
    if (!(customLocation.getParentCustomLocationContainer() instanceof IScreen))
      return false;

    if (getInheritedCustomLocation(customLocation) == null)
      return false;

    return true;
  }

  private ICustomLocation getInheritedCustomLocation(
      ICustomLocation customLocation) {

    LayoutViewerEditorPart layoutViewerEditorPart =
        fConfiguration.layoutViewerEditorPart;
    IGenericPanelLike genericPageLike = layoutViewerEditorPart.getInputPage();

    IMFRootElement rootElement = genericPageLike.getRootElement();

    final MobileExplorer mobileExplorer =
        new WRContext(rootElement).getMobileExplorer().get();

    String clName = customLocation.valueOf("@name");

    for (Element element : mobileExplorer.mobileModel().getEffectiveToolbars(
        ((MFElement) genericPageLike).getDOMElement())) {

      // Each toolbar DOM element is resolved by its id to a model element, which is cast to
      // ICustomLocationContainer.
      final ICustomLocationContainer clContainer =
          (ICustomLocationContainer) rootElement.getElementById(element
              .attributeValue("id"));

      // Identity comparison; skipping the edited page keeps matches to locations defined in other
      // containers.
      if (clContainer == genericPageLike) {
        continue;
      }

      for (ICustomLocation cl : clContainer.getCustomLocationList()) {
        if (clName.equals(cl.valueOf("@name"))) {
          return cl;
        }
      }
    }

    return null;
  }

  /**
   * Precondition: isEnabled returned true for this location; otherwise the lookup finds nothing
   * and checkNotNull throws a NullPointerException naming the location.
   */
  public void setInput(ICustomLocation customLocation) {
    checkState();

    fCustomLocation = customLocation;

    String clName = customLocation.valueOf("@name");

    fInheritedCustomLocation = getInheritedCustomLocation(customLocation);

    Preconditions.checkNotNull(fInheritedCustomLocation,
      "Custom location with name '%s' not found", clName);

    String name =
        fCustomLocation != null ? WebMLElementLabelProvider.INSTANCE
            .getText(fCustomLocation) : "";

    // The label is capped at 20 characters; a longer name keeps its first 17 characters followed
    // by three dots.
    String label = StringUtils.abbreviate(name, 20);

    fTextLabel.setText(label);
    fLinkControl.setText("<a>" + ANCHOR_TEXT + "</a>");

    // recreateImage disposes the previous preview, so the size fields below are refreshed from the
    // new image before the repaint.
    fPreviewImage = recreateImage();

    if (fPreviewImage != null) {
      Rectangle bounds = fPreviewImage.getBounds();

      fPreviewWidth = bounds.width;
      fPreviewHeight = bounds.height;
    } else {
      fPreviewWidth = 0;
      fPreviewHeight = 0;
    }

    redraw();
  }

  /**
   * Listeners in registration order; addPartListener ignores null and duplicates.
   */
  private final List<IPartListener> partListeners = Lists.newArrayList();

  public final void addPartListener(IPartListener listener) {
    if (this.partListeners == null || listener == null)
      return;
    if (this.partListeners.contains(listener))
      return;
    this.partListeners.add(listener);
  }

  public final void removePartListener(IPartListener listener) {
    if (this.partListeners == null || listener == null)
      return;
    if (this.partListeners.contains(listener)) {
      this.partListeners.remove(listener);
    }
  }

  private final void notifyPerform(PerformEvent pe) {
    // Iterates over a copy, so a listener may add or remove listeners during notification; an
    // exception from one listener is logged and the rest still run.
    for (IPartListener listener : Lists.newArrayList(this.partListeners)) {
      try {
        listener.perform(pe);
      } catch (Exception ex) {
        Logs.logError(ex, ex.getLocalizedMessage(), WRUIPlugin.getDefault()
            .getBundle());
      }
    }
  }

  /**
   * Record of one link click: the time, the source object, the shown location, and the same-named
   * toolbar location it inherits from.
   */
  public static final class PerformEvent {

    public final long time;
    public final Object object;
    public final ICustomLocation customLocation;
    public final ICustomLocation inheritedCustomLocation;

    private String asString;

    private PerformEvent(Object object, ICustomLocation customLocation,
        ICustomLocation inheritedCustomLocation) {
      this.time = System.currentTimeMillis();
      this.object = object;
      this.customLocation = Preconditions.checkNotNull(customLocation);
      this.inheritedCustomLocation = Preconditions.checkNotNull(inheritedCustomLocation);
    }

    private String computeAsString() {
      return new StringBuilder(this.getClass().getSimpleName()).append(" {")
          .append("time=").append(this.time).append(" ").append("object=")
          .append(this.object).append(", ")
          .append(WebMLElementLabelProvider.INSTANCE.getGenericText(customLocation))
          .append("[").append(customLocation.valueOf("@id")).append(" inherits ")
          .append(WebMLElementLabelProvider.INSTANCE.getGenericText(inheritedCustomLocation))
          .append("[").append(inheritedCustomLocation.valueOf("@id"))
          .append("]").append("}").toString();
    }

    @Override
    public String toString() {
      // The text is computed on the first call and reused afterwards.
      if (this.asString == null)
        this.asString = this.computeAsString();
      if (this.asString == null)
        this.asString = super.toString();
      return this.asString;
    }

  }

}
