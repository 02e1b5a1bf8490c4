/*
 * Lets the user pick master PNG images for two image kinds (icon and splash), records each kind's
 * enabled flag and chosen path in the shared wizard context, and marks the page complete only when
 * every enabled kind has a stored path. Each MasterImagePart builds a checkbox, a clickable
 * preview, a hint text and a Browse button. Picking a file loads it, checks its size and its
 * pixel-to-byte ratio, and stores the path only on success. It then updates the preview decoration
 * and notifies the page, whose listener re-runs validation. The parts' createControl must run
 * before any handler that touches their widgets, and dispose frees their images.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.fieldassist.ControlDecorations;
import com.cyderex.commons.eclipse.ui.graphics.Images;
import com.cyderex.commons.eclipse.ui.widgets.Controls;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.wizards.MobileBuildImagesWizard.Context.ImageKind;

import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

final class MobileMasterImagesPage extends WizardPage {

  /**
   * Shared state read by validation and written by both parts through wPage; per kind it holds an
   * enabled flag (is/put) and an image path.
   */
  private final MobileBuildImagesWizard.Context wizardContext;

  /**
   * Minimum and preferred sizes are both 1024, so anything smaller is rejected, and the empty
   * preview shows "1024x1024".
   */
  private final MasterImagePart fDefaultMasterImagePart = new MasterImagePart("Select a 1024x1024 (or greater) PNG with no rounded corners\nor transparency.", 1024, 1024,
      1024, 1024, ImageKind.ICON, this);
  /**
   * Accepts images down to 1000x1000, while the empty preview names the preferred 2732x2732 size.
   */
  private final MasterImagePart fSplashMasterImagePart = new MasterImagePart("Splash screens come in all sorts of sizes and because\nthey're not squarish, we need to crop.\nFor this to work, you should select a 2732x2732 PNG where\nthe logo or other important artwork is placed within the\ncenter 1000x1000 pixels or so.", 1000, 1000,
      2732, 2732,
      ImageKind.SPLASH, this);

  public MobileMasterImagesPage(MobileBuildImagesWizard.Context wizardContext, String title, String description) {
    super(MobileMasterImagesPage.class.getName());
    this.wizardContext = wizardContext;
    setTitle(title);
    setDescription(description);
    // Starts incomplete; the validate call in createControl sets the real state once the parts
    // have read the context.
    setPageComplete(false);
  }

  /** @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite) */
  public void createControl(Composite parent) {
    initializeDialogUnits(parent);
    Composite topLevel = new Composite(parent, SWT.NONE);
    GridLayoutFactory.swtDefaults().spacing(0, 0).margins(0, 0).applyTo(topLevel);
    topLevel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
    topLevel.setFont(parent.getFont());

    // One listener is shared by both parts, so a checkbox toggle or a new file in either part
    // re-validates the whole page.
    MasterImagePart.IImageChangeListener listener = new MasterImagePart.IImageChangeListener() {

      @Override
      public void changed() {
        validate();
      }
    };

    // Each part loads its stored path while building its widgets, which can clear that path in the
    // context; listeners are added only afterwards, so the explicit validate below covers this
    // initial state.
    fDefaultMasterImagePart.createControl(topLevel, wizardContext);
    fDefaultMasterImagePart.addImageChangeListener(listener);
    fSplashMasterImagePart.createControl(topLevel, wizardContext);
    fSplashMasterImagePart.addImageChangeListener(listener);

    validate();
    // Only the plain message is cleared; an error message set by validate stays in place.
    setMessage(null);
    setControl(topLevel);
  }

  @Override
  public void dispose() {
    super.dispose();
    // The parts own SWT images that are not child widgets, so they have to be freed here
    // explicitly.
    fDefaultMasterImagePart.dispose();
    fSplashMasterImagePart.dispose();
  }

  private void validate() {
    String errorMessage = computePageCompleteErrorMessage();
    setPageComplete(errorMessage == null);
    setErrorMessage(errorMessage);
  }

  /**
   * Rules in order: at least one kind must be enabled, then each enabled kind needs a non-empty
   * path. A failed or undersized load leaves the path null, so it also blocks completion. For
   * example, an enabled icon with an 800x800 file yields "Choose an image as " plus the kind's
   * label.
   */
  private String computePageCompleteErrorMessage() {
    if (!wizardContext.is(ImageKind.ICON) && !wizardContext.is(ImageKind.SPLASH)) {
      return "Choose at least one image";
    }
    // The first enabled kind without a path, in ImageKind declaration order, decides the message.
    for (ImageKind kind : ImageKind.values()) {
      if (wizardContext.is(kind) && Strings.isNullOrEmpty(wizardContext.getImagePath(kind))) {
        return new StringBuilder("Choose an image as ").append(kind.getLabel()).toString();
      }
    }
    return null;
  }

  /**
   * One per image kind; owns its widgets, the chosen image together with its disabled variant, and
   * a status shown as a decoration on the preview.
   */
  final static class MasterImagePart {

    private final MobileMasterImagesPage wPage;
    private Composite fControlPanel;
    private Composite fInnerPanel;
    private final String fTitle;
    private final int fMinWidth;
    private final int fMinHeight;
    private final int fPrefWidth;
    private final int fPrefHeight;
    private final String fPreviewControlMessage;
    private final String fMessage;
    private final ImageKind fKind;
    /**
     * A Label used as a canvas: paintPreviewControl draws over it, and clicks on it open the file
     * dialog.
     */
    Control previewControl;
    /**
     * fChosenImage and fDisabledChosenImage are set or cleared together; fChosenImageDim holds the
     * source rectangle used when drawing.
     */
    private Image fChosenImage;
    private Image fDisabledChosenImage;
    private Rectangle fChosenImageDim;
    /**
     * A null status means nothing to report; otherwise it holds a warning or an error for the
     * decoration.
     */
    private IStatus fCurrentStatus;
    private ControlDecoration decoration;

    /** Pixels per file byte below which a warning about the file size is shown. */
    private static final double MAX_IMAGE_RATIO = 0.95d;

    /**
     * Fails with IllegalArgumentException when the kind's label or the message is empty, a minimum
     * is not above 1, or a preferred size is below its minimum.
     */
    MasterImagePart(String message, int minWidth, int minHeight, int prefWidth, int prefHeight, ImageKind kind, MobileMasterImagesPage page) {
      fKind = Preconditions.checkNotNull(kind);
      fTitle = kind.getLabel();
      Preconditions.checkArgument(!Strings.isNullOrEmpty(fTitle));
      fMessage = message;
      Preconditions.checkArgument(!Strings.isNullOrEmpty(fMessage));

      fMinWidth = minWidth;
      fMinHeight = minHeight;
      Preconditions.checkArgument(fMinWidth > 1);
      Preconditions.checkArgument(fMinHeight > 1);

      fPrefWidth = prefWidth;
      fPrefHeight = prefHeight;
      Preconditions.checkArgument(fPrefWidth >= fMinWidth);
      Preconditions.checkArgument(fPrefHeight >= fMinHeight);

      // The placeholder text is built from the preferred size, e.g. 2732 and 2732 give
      // "2732x2732".
      fPreviewControlMessage = new StringBuilder(String.valueOf(prefWidth)).append("x").append(prefHeight).toString();
      wPage = Preconditions.checkNotNull(page);
    }

    /** Create a new composite within the parent composite for the master logo handling. */
    public Control createControl(final Composite parent, final MobileBuildImagesWizard.Context wizardContext) {
      // Only one call is allowed; a second one throws IllegalStateException.
      Preconditions.checkState(fControlPanel == null, "Control already created");
      fControlPanel = createControlPanel(parent, wizardContext);
      Preconditions.checkNotNull(fControlPanel);
      return fControlPanel;
    }

    /** Create the composite panel. */
    private Composite createControlPanel(final Composite parent, MobileBuildImagesWizard.Context wizardContext) {
      boolean isSelected = wizardContext.is(fKind);
      String path = wizardContext.getImagePath(fKind);

      Composite panel = new Composite(parent, SWT.NONE);
      panel.setFont(panel.getParent().getFont());
      // main panel
      GridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).grab(true, false).applyTo(panel);
      // Two columns: the checkbox spans both, and the inner panel takes the first one.
      GridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).spacing(0, 0).margins(10, 10).applyTo(panel);
      // first row: check to enable logo
      final Button checkBtn = new Button(panel, SWT.CHECK);
      checkBtn.setText(fTitle);
      checkBtn.setSelection(isSelected);
      GridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).grab(true, false).span(2, 1).applyTo(checkBtn);
      checkBtn.addSelectionListener(new SelectionListener() {

        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
          widgetSelected(e);
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
          try {
            boolean isEnabled = checkBtn.getSelection();
            // Exceptions are logged and not rethrown, so one bad event does not escape the SWT
            // listener.
            selectImageEnabled(isEnabled);
          } catch (Exception exception) {
            Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
          }
        }

      });
      // inner panel
      fInnerPanel = new Composite(panel, SWT.NONE);
      fInnerPanel.setFont(fInnerPanel.getParent().getFont());
      GridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).grab(true, false).indent(6, 0).applyTo(fInnerPanel);
      GridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).spacing(0, 0).applyTo(fInnerPanel);
      // image
      previewControl = new Label(fInnerPanel, SWT.NONE);
      previewControl.addPaintListener(new PaintListener() {

        @Override
        public void paintControl(PaintEvent e) {
          try {
            paintPreviewControl(e);
          } catch (Exception exception) {
            Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
          }
        }
      });
      previewControl.addMouseListener(new MouseAdapter() {

        public void mouseDown(MouseEvent e) {
          try {
            selectImage();
          } catch (Exception exception) {
            Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
          }
        }

        public void mouseDoubleClick(MouseEvent e) {
          mouseDown(e);
        }
      });
      // The 140x140 hint sets the preview size that paintPreviewControl divides up.
      GridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).grab(false, false).hint(140, 140).applyTo(previewControl);
      // Top-left decoration that shows fCurrentStatus.
      decoration = new ControlDecoration(previewControl, SWT.LEFT | SWT.TOP);
      // message
      Text messageText = new Text(fInnerPanel, SWT.MULTI);
      messageText.setBackground(fInnerPanel.getBackground());
      messageText.setEditable(false);
      messageText.setText(fMessage);
      // Spanning two rows puts the text beside both the preview and the Browse button, so the
      // button lands under the preview.
      GridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).grab(false, false).indent(0, 5).span(1, 2).applyTo(messageText);
      // button
      Button btn = new Button(fInnerPanel, SWT.PUSH);
      btn.setText("Browse");
      GridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).grab(false, false).span(1, 1).applyTo(btn);
      btn.addSelectionListener(new SelectionListener() {

        @Override
        public void widgetSelected(SelectionEvent e) {
          try {
            selectImage();
          } catch (Exception exception) {
            Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
          }
        }

        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
          widgetSelected(e);
        }
      });

      // redraws the preview when the panel or its shell is moved or resized
      Listener panelListener = new Listener() {

        @Override
        public void handleEvent(Event event) {
          try {
            previewControl.redraw();
          } catch (Exception exception) {
            Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
          }
        }
      };

      fInnerPanel.addListener(SWT.Resize, panelListener);
      fInnerPanel.addListener(SWT.Move, panelListener);
      // Shell moves and resizes also trigger a preview repaint, not only changes to the inner
      // panel.
      fInnerPanel.getShell().addListener(SWT.Resize, panelListener);
      fInnerPanel.getShell().addListener(SWT.Move, panelListener);

      // The stored path is validated first, then setImageEnable stores the flag and reloads the
      // path when the kind is on. Because it resets the status, a disabled part shows no
      // decoration even if its stored file failed to load.
      setEnableInnerPanel(isSelected);
      try {
        setImageIOPath(path);
        setImageEnable(isSelected);
      } finally {
        // Runs even if loading throws; there is no notifyChanged here because no listener is
        // registered yet.
        previewControl.redraw();
        updateDecoration();
      }
      return panel;
    }

    private void setEnableInnerPanel(boolean isEnabled) {
      fInnerPanel.setEnabled(isEnabled);
      // The preview's own enabled state is left alone; its disabled look comes from
      // paintPreviewControl drawing the disabled image.
      for (Control ctrl : fInnerPanel.getChildren()) {
        if (ctrl != previewControl) {
          ctrl.setEnabled(isEnabled);
        }
      }
    }

    /** Dispose the chosen image if any. */
    private void disposeImage() {
      // Each image is disposed in its own try, so a failure on the first still lets the second be
      // freed. The fields are nulled afterwards, so repeated calls do nothing more.
      try {
        if (fChosenImage != null && !fChosenImage.isDisposed()) {
          fChosenImage.dispose();
        }
      } catch (Throwable exception) {
        Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
      }
      try {
        if (fDisabledChosenImage != null && !fDisabledChosenImage.isDisposed()) {
          fDisabledChosenImage.dispose();
        }
      } catch (Throwable exception) {
        Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
      }
      fChosenImage = null;
      fDisabledChosenImage = null;
      fChosenImageDim = null;
    }

    /**
     * Checkbox handler. Enabling reloads the stored path, and notifyChanged runs last so page
     * validation sees the updated flag and path.
     */
    protected void selectImageEnabled(boolean isEnabled) {
      setEnableInnerPanel(isEnabled);
      try {
        setImageEnable(isEnabled);
      } finally {
        previewControl.redraw();
        updateDecoration();
        notifyChanged();
      }
    }

    final void selectImage() {
      FileDialog dialog = new FileDialog(Workbenches.getActiveShell(), SWT.OPEN | SWT.SINGLE);
      dialog.setText(new StringBuilder("Select ").append(fTitle).toString());
      String imageIOPath = wPage.wizardContext.getImagePath(fKind);
      // The dialog starts in the folder of the stored path only when that path is an existing file.
      if (!Strings.isNullOrEmpty(imageIOPath) && new File(imageIOPath).isFile()) {
        dialog.setFilterPath(new File(imageIOPath).getParent());
      }
      dialog.setFilterExtensions(new String[] { "*.png" });
      String newImageIOPath = dialog.open();
      // A cancelled dialog returns null, which leaves the path, the status and the listeners
      // untouched.
      if (Strings.isNullOrEmpty(newImageIOPath)) {
        return;
      }
      try {
        setImageIOPath(newImageIOPath);
      } finally {
        previewControl.redraw();
        updateDecoration();
        notifyChanged();
      }

    }

    /** Sets the chosen image in order to be shown in the preview window. */
    private void setImageIOPath(String newImageIOPath) {
      // The context path is cleared up front and set again only at the very end on success, so
      // every failing branch leaves it null.
      fCurrentStatus = null;
      wPage.wizardContext.setImagePath(fKind, null);

      disposeImage();

      if (Strings.isNullOrEmpty(newImageIOPath)) {
        // No dialog in this case: an empty path just becomes an error status.
        fCurrentStatus = Statuses.getErrorStatus(null, "Missing image", null);
        return;
      }

      Image currentImage = null;
      try {
        currentImage = new Image(Displays.getDisplay(), newImageIOPath);
      } catch (RuntimeException e) {
        // A load error is reported by the checks below.
      }
      File currentImageFile = new File(newImageIOPath);
      // The ratio stays 1 (above the threshold) when the first load fails, so no size warning is
      // raised.
      double ratio = 1d;

      // * test image/file size ratio
      if (currentImage != null && currentImageFile != null) {
        Rectangle imageData = currentImage.getBounds();
        // obtained ratio is actually the number of pixels divided by the file size value
        ratio = (imageData.width * imageData.height) / ((double) currentImageFile.length());
        if (ratio < MAX_IMAGE_RATIO) {
          // calculate actual file size in MB and round it
          double fileSizeMB = currentImageFile.length() / 1048576d;
          DecimalFormat df = new DecimalFormat("##.##");
          df.setRoundingMode(RoundingMode.DOWN);
          // set new Status using a warning type
          fCurrentStatus = Statuses.getWarningStatus(null,
              String.format("High image size versus file size ratio: file size " + "(%sMB) should be reduced to reach a " + "better ratio for the specified " + "(%sx%s) image", df.format(fileSizeMB),
                  Integer.valueOf(imageData.width), Integer.valueOf(imageData.height)),
              null);
        }
        // This copy only served the ratio check; the image kept for the preview is loaded again
        // below.
        currentImage.dispose();
      }

      try {
        // A path that is not an existing file throws IllegalArgumentException, which the catch
        // turns into an "Invalid image" error with a dialog.
        Preconditions.checkArgument(new File(newImageIOPath).isFile());
        fChosenImage = new Image(Displays.getDisplay(), newImageIOPath);

        fChosenImageDim = fChosenImage.getBounds();

        // Drawn by the preview while this kind is switched off.
        fDisabledChosenImage = Images.newDisabledDescriptor(ImageDescriptor.createFromImage(fChosenImage)).createImage();

        // Either dimension below its minimum fails: a 1200x900 splash has height 900 < 1000, so it
        // becomes an error, a dialog opens, both images are freed and the path stays null. Any
        // ratio warning set above is replaced.
        if (fChosenImageDim.width < fMinWidth || fChosenImageDim.height < fMinHeight) {
          fCurrentStatus = Statuses.getErrorStatus(null, "Invalid image size", null);
          MessageDialog.openError(Workbenches.getActiveShell(), "Warning", new StringBuilder("Invalid image size ")
              .append(fChosenImageDim.width).append(" x ").append(fChosenImageDim.height).append("\n")
              .append("Min size ").append(fMinWidth).append("x").append(fMinHeight).append("\n")
              .append("Preferred size ").append(fPrefWidth).append("x").append(fPrefHeight).append("\n")
              .toString());
          disposeImage();
          return;
        }

        // Reached only after every check passes; fCurrentStatus may still hold the ratio warning.
        wPage.wizardContext.setImagePath(fKind, newImageIOPath);
      } catch (Exception e) {
        // Any failure while loading, checking or building the disabled image ends here with the
        // images freed and the path still null.
        fCurrentStatus = Statuses.getErrorStatus(null, "Invalid image", null);
        disposeImage();
        Logs.logError(e, WRUIPlugin.getDefault().getBundle());
        MessageDialog.openError(Workbenches.getActiveShell(), "Error", new StringBuilder("Invalid image: ").append(e.getLocalizedMessage()).toString());
      }
    }

    /**
     * Clears the status and stores the flag. Enabling reloads from the context path, so an empty
     * path yields "Missing image". Disabling keeps the images, so the preview can still draw the
     * disabled variant.
     */
    private void setImageEnable(boolean isEnabled) {
      fCurrentStatus = null;
      wPage.wizardContext.put(fKind, isEnabled);
      if (isEnabled) {
        setImageIOPath(wPage.wizardContext.getImagePath(fKind));
      }
    }

    private static final Color PREVIEW_BG_COLOR = new Color(null, 200, 200, 200);

    /** Paint handler for the canvas image preview panel. */
    final void paintPreviewControl(PaintEvent e) {
      boolean enabled = wPage.wizardContext.is(fKind);
      // The context flag, not the widget state, picks the normal or the disabled image.
      Image img = enabled ? fChosenImage : fDisabledChosenImage;
      e.gc.setForeground(PREVIEW_BG_COLOR);
      e.gc.setBackground(ColorConstants.white);
      int hb = 2;
      Rectangle area = previewControl.getBounds();
      // Insets of 2 pixels: with 140x140 bounds r is (2,2,135,135); the white fill covers 136x136,
      // and the grey border is drawn 2 pixels further in at 131x131.
      Rectangle r = new Rectangle(hb, hb, area.width - hb * 2 - 1, area.height - hb * 2 - 1);
      e.gc.fillRoundRectangle(r.x, r.y, r.width + 1, r.height + 1, 8, 8);
      e.gc.drawRoundRectangle(r.x + 2, r.y + 2, r.width - 4, r.height - 4, 8, 8);

      // Without an image, a grey square inset by 8 pixels is drawn and the preferred-size text is
      // centred in the control.
      if (img == null) {
        e.gc.setBackground(PREVIEW_BG_COLOR);
        e.gc.fillRectangle(8, 8, area.width - 16, area.height - 16);
        e.gc.setForeground(ColorConstants.darkGray);
        Point ext = Controls.textExtent(fPreviewControlMessage, previewControl);
        int x = (area.width - ext.x) / 2;
        int y = (area.height - ext.y) / 2;
        e.gc.drawText(fPreviewControlMessage, x, y, true);
      } else {
        // The whole image is scaled into the area inside an 8-pixel margin, ignoring its aspect
        // ratio (e.g. 2732x2732 into 124x124). Drawing is skipped when the control is 16 pixels or
        // smaller.
        int w = area.width - 16;
        int h = area.height - 16;
        if (w > 0 && h > 0) {
          e.gc.drawImage(img, 0, 0, fChosenImageDim.width, fChosenImageDim.height, 8, 8, w, h);
        }
      }
    }

    /** Frees up any allocated resources. */
    public void dispose() {
      fCurrentStatus = null;
      // Frees both images and drops listeners, so no page callbacks run after disposal.
      disposeImage();
      imageChangeListeners.clear();
    }

    /** Update decorator for showing the current status of the page control. */
    private void updateDecoration() {
      // Called after every path or enable change so the decoration follows fCurrentStatus.
      ControlDecorations.update(decoration, fCurrentStatus);
    }

    /**
     * Interface for implementing listeners that are interested in being notified when an
     * image has changed.
     *
     */
    public interface IImageChangeListener {

      void changed();
    }

    private final List<IImageChangeListener> imageChangeListeners = Lists.newArrayList();

    /**
     * Registers the given listener.
     *
     * @param listener listener
     */
    public final void addImageChangeListener(IImageChangeListener listener) {
      // Null and duplicate listeners are ignored, so each one is called at most once per change.
      if (imageChangeListeners == null || listener == null || imageChangeListeners.contains(listener)) {
        return;
      }
      imageChangeListeners.add(listener);
    }

    /**
     * Notifies all listeners that a change has occurred.
     */
    private final void notifyChanged() {
      // Iterates over a copy, so a listener that registers another during notification causes no
      // concurrent modification. A failing listener is logged and the rest still run.
      for (IImageChangeListener listener : Lists.newArrayList(imageChangeListeners)) {
        try {
          listener.changed();
        } catch (Exception exception) {
          Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
        }
      }
    }
  }

}
