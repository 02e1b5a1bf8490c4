/*
 * Builds, refreshes and tears down the SWT panel that stands for one grid-container location
 * inside a GridContainerLocationsPart: an icon, a shortened name, a scaled preview of the
 * container's grid and a status line, arranged one way when the owning part is vertical and
 * another when it is horizontal. The lifecycle is createControl once, then update as often as
 * needed, then dispose once, and checkState rejects calls after disposal. Mouse and keyboard input
 * on the panel is passed to the owning part's configuration: it selects elements in the grid
 * outline, forwards keys to the viewer's key handler and builds the context menu through the
 * shared provider. getCommand turns a drag over the panel into a paste command that moves the
 * dragged elements into the container's grid. Subclasses supply the container, owner page, name,
 * icon, tooltip, status and element to select.
 */
package com.cyderex.ide.ui.grid.grsys.views;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.CopyInfo;
import com.cyderex.commons.mf.ui.MFCommandStack;
import com.cyderex.commons.mf.ui.actions.ClipboardManager;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.ICustomLocationContainer;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IGridContainer;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.actions.ParentCellBoundsCollection;
import com.cyderex.ide.ui.grid.grsys.commands.AbstractGrSysPasteCommand;
import com.cyderex.ide.ui.grid.grsys.commands.GrSysPasteIntoCellCommand;
import com.cyderex.ide.ui.grid.grsys.commands.GrSysPasteIntoGridCommand;
import com.cyderex.ide.ui.grid.grsys.commands.ProvideTempCustomLocationCommand;
import com.cyderex.ide.ui.grid.grsys.commands.SpecialPagePartsHelper;
import com.cyderex.ide.ui.grid.grsys.editparts.PreviewGridDrawer;
import com.cyderex.ide.ui.grid.views.LayoutViewerEditorPart;
import com.cyderex.model.query.layout.LocationInfo;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;

/**
 * Subclasses decide whether key and mouse-down handling is installed. T is the type that
 * getElementToSelect returns for outline selection.
 */
abstract class AbstractGridContainerLocationPart<T extends IMFElement> {

	/**
	 * Panel background for the location whose container holds the grid viewer's current contents.
	 */
	static final Color REFERENCING_CURRENT_CONTENTS_COLOR = new Color(null, 100, 177, 255);

	/**
	 * Shared preview fallback image; disposeImage skips it so the shared instance is never
	 * disposed here.
	 */
	static final Image DEFAULT_GRID_IMAGE = PreviewGridDrawer.GRID_ICON_IMG;

	/**
	 * Set in the finally block of dispose; afterwards checkState makes createControl, dispose and
	 * update throw IllegalStateException.
	 */
	private boolean disposed;

	private Composite fControlPanel;

	private Label iconLabel;

	private Label textLabel;

	private Composite previewPanel;

	private Label statusLabel;

	/**
	 * Owning part: its conf gives the viewer, command stack, editor part and context menu
	 * provider, and its vertical flag picks the layout used throughout.
	 */
	protected final GridContainerLocationsPart fLocationsPart;

	/**
	 * Image scaled into the preview panel. fPreviewWidth and fPreviewHeight hold its source size,
	 * and a zero in either means nothing is painted.
	 */
	private Image fPreviewImage;

	private int fPreviewWidth;

	private int fPreviewHeight;

	/**
	 * True while getElementToSelect is in the latest selection; in horizontal layout it adds a
	 * black frame.
	 */
	private boolean fIsSelected;

	/**
	 * Only created when mouse-down handling is enabled; released in dispose.
	 */
	private MenuManager fPopupMenuManager;

	AbstractGridContainerLocationPart(GridContainerLocationsPart aLocationsPart) {
		fLocationsPart = Preconditions.checkNotNull(aLocationsPart);
	}

	abstract LocationInfo.IdePosition getIdePosition();

	/**
	 * Lazy cache: null until the first isReferencingCurrentContents call, then fixed for the life
	 * of this part, so later changes of the viewer contents are not picked up.
	 */
	private Boolean referencingCurrentContents;

	/**
	 * Walks up from the model of the viewer's contents edit part through getParentElement and
	 * answers true if it meets this part's container. The walk stops at the first ICustomLocation,
	 * which is checked after equality, so a container that is itself that location still matches.
	 * Example: contents is a cell whose grid's parent is this container, giving true; with an
	 * ICustomLocation between them, the result is false. A missing edit part or a non-IMFElement
	 * model gives false.
	 */
	final boolean isReferencingCurrentContents() {
		if (referencingCurrentContents == null) {
			EditPart contentsEditPart = fLocationsPart.conf.getGridGraphicalViewer().getContents();
			Object contentsEditPartModel = contentsEditPart != null ? contentsEditPart.getModel() : null;
			if (contentsEditPartModel instanceof IMFElement) {
				IGridContainer gridContainer = getGridContainer();

				IMFElement curElement = (IMFElement) contentsEditPartModel;
				while (curElement != null) {
					if (Objects.equal(curElement, gridContainer)) {
						referencingCurrentContents = true;
						break;
					} else if (curElement instanceof ICustomLocation) {
						break;
					}
					curElement = curElement.getParentElement();
				}
			}
			if (referencingCurrentContents == null) {
				referencingCurrentContents = false;
			}
		}
		Preconditions.checkNotNull(referencingCurrentContents);
		return referencingCurrentContents;
	}

	/** Returns null if is not from a page. */
	public abstract IGenericPanelLike getOwnerPage();

	/** Returns null if is not from a page. */
	public abstract IGridContainer getGridContainer();

	/**
	 * The container's single grid, looked up with the false flag; may be null, and callers check
	 * for that.
	 */
	final IGrid getGrid() {
		return GridHelper.getSingleGrid(getGridContainer(), false);
	}

	private void checkState() {
		Preconditions.checkState(!disposed, "Disposed");
	}

	protected final Composite getControlPanel() {
		return fControlPanel;
	}

	/**
	 * Must run once, before update. Listeners go on the panel and every descendant that
	 * createControlPanel built; controls added later get none.
	 */
	final Control createControl(Composite aParent) {
		checkState();
		Preconditions.checkState(fControlPanel == null, "Control already created");

		fControlPanel = createControlPanel(aParent);
		Preconditions.checkNotNull(fControlPanel);

		if (isEnabledMouseDownListener()) {
			installListener(fControlPanel, SWT.MouseDown, mouseDownListener);
			MenuManager popupMenuManager = new MenuManager();
			fPopupMenuManager = popupMenuManager;
			popupMenuManager.addMenuListener(fContextMenuListener);
			Menu menu = popupMenuManager.createContextMenu(fControlPanel);
			// The menu is set on the panel's parent and, recursively, on every control under that
			// parent, not only on this panel.
			installPopupMenu(fControlPanel.getParent(), menu);
		}

		// The location showing the current contents gets no key or double-click handling; the
		// mouse-down listener and menu still apply when enabled.
		if (!isReferencingCurrentContents()) {
			if (isEnabledKeyDownListener()) {
				installListener(fControlPanel, SWT.KeyDown, keyDownListener);
			}
			installListener(fControlPanel, SWT.MouseDoubleClick, mouseDoubleClickListener);
		}

		return fControlPanel;
	}

	/**
	 * Recursive; it reaches only the controls that exist at call time.
	 */
	private static void installPopupMenu(Control aParent, Menu aMenuToInstall) {
		aParent.setMenu(aMenuToInstall);
		if (aParent instanceof Composite) {
			Composite aComposite = (Composite) aParent;
			for (Control eachControl : aComposite.getChildren()) {
				installPopupMenu(eachControl, aMenuToInstall);
			}
		}
	}

	private static void installListener(Control aParent, int type, Listener aListenerToInstall) {
		aParent.addListener(type, aListenerToInstall);
		if (aParent instanceof Composite) {
			Composite aComposite = (Composite) aParent;
			for (Control eachControl : aComposite.getChildren()) {
				installListener(eachControl, type, aListenerToInstall);
			}
		}
	}

	protected abstract boolean isEnabledKeyDownListener();

	protected abstract boolean isEnabledMouseDownListener();

	private final Listener mouseDownListener = new Listener() {
		@Override
		public void handleEvent(Event event) {
			// SWT numbers the right mouse button 3.
			final boolean right = event.button == 3;
			performMouseDown(right);
		}
	};

	private final Listener mouseDoubleClickListener = new Listener() {
		@Override
		public void handleEvent(Event event) {
			performSelectionWithJumping();
		}
	};

	private final Listener keyDownListener = new Listener() {
		@Override
		public void handleEvent(Event event) {
			handleKeyDown(event);
		}
	};

	protected abstract String getName();

	/**
	 * @return <code> null </code> if no icon is to be shown
	 */
	protected abstract Image getIcon();

	/**
	 * @return <code> null </code> if empty
	 */
	protected abstract String getToolTipText();

	protected Color getBackgroundColor() {
		return ColorConstants.white;
	}

	/**
	 * @return <code> null </code> or an OK status when there is no problem to report
	 */
	protected abstract IStatus getStatus();

	/**
	 * A three-column GridLayout. Horizontal: icon plus name spanning two columns, then the preview
	 * across three columns, then the status across three. Vertical: name, preview and spacer on a
	 * single row.
	 */
	private Composite createControlPanel(Composite parent) {
		final Composite panel = new Composite(parent, SWT.NONE) {
			@Override
			public String toString() {
				return new StringBuilder("Control panel of '").append(getName()).append("'").toString();
			}
		};

		panel.setFont(panel.getParent().getFont());

		// the panel takes the parent's background
		final Color bgColor = getBackgroundColor();
		// Only the margin area shows the panel background; the paint listener fills the inner area
		// with bgColor.
		if (isReferencingCurrentContents()) {
			panel.setBackground(REFERENCING_CURRENT_CONTENTS_COLOR);
		} else {
			panel.setBackground(parent.getBackground());
		}

		// grid layout with inner margins
		final int margin;
		// In vertical layout there is a 1 px top and bottom margin. In horizontal layout the
		// children sit 19 px in from each edge, leaving room for the frame painted around 15 to 17
		// px.
		if (fLocationsPart.vertical) {
			margin = 1;
			GridLayoutFactory.fillDefaults().numColumns(3).margins(0, 0)
					.extendedMargins(0, 0, margin, margin).spacing(4, 0).applyTo(panel);
		} else {
			margin = 15;
			GridLayoutFactory.fillDefaults().numColumns(3).margins(0, 0)
					.extendedMargins(margin + 4, margin + 4, margin + 4, margin + 4).spacing(5, 0).applyTo(panel);
		}

		panel.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				try {
					final Rectangle bounds = panel.getBounds();
					// The inner rectangle is inset margin+1 on every side. Example: a 190x118
					// horizontal panel with margin 15 gives (16,16,158,86).
					final Rectangle rect = new Rectangle(margin + 1, margin + 1, bounds.width - 2 - margin * 2, bounds.height - 2 - margin * 2);
					final Color oldColor = e.gc.getBackground();
					e.gc.setBackground(bgColor);
					e.gc.fillRectangle(rect);

					if (fLocationsPart.vertical) {
						// draw lines that separate the different locations
						final Rectangle rectangle = panel.getBounds();
						// Widens the rectangle by 10 px on each side, so x runs from -10 to
						// width+10. The height is cut by one so the bottom line falls on the last
						// pixel row.
						rectangle.x = -10;
						rectangle.y = 0;
						rectangle.width += -rectangle.x * 2;
						rectangle.height--;
						rectangle.height += -rectangle.y;
						e.gc.setForeground(ColorConstants.lightGray);
						// A TOP location gets a separator along its bottom, a BOTTOM location one
						// along its top, and any other position gets only the side lines.
						if (LocationInfo.IdePosition.TOP == getIdePosition()) {
							e.gc.drawLine(rectangle.x, rectangle.y + rectangle.height, rectangle.x + rectangle.width, rectangle.y + rectangle.height);
						} else if (LocationInfo.IdePosition.BOTTOM == getIdePosition()) {
							e.gc.drawLine(rectangle.x, rectangle.y, rectangle.x + rectangle.width, rectangle.y);
						}
						e.gc.drawLine(rectangle.x, rectangle.y, rectangle.x, rectangle.y + rectangle.height);
						e.gc.drawLine(rectangle.x + rectangle.width, rectangle.y, rectangle.x + rectangle.width, rectangle.y + rectangle.height);
					}
					// Horizontal frame: 2 px wide and inset margin+2, red when the status is not
					// OK and light gray otherwise. Selection adds a black outline on the inner
					// rectangle.
					if (fLocationsPart.vertical == false) {
						e.gc.setBackground(oldColor);

						final IStatus status = getStatus();
						if (status != null && !status.isOK()) {
							e.gc.setForeground(ColorConstants.red);
						} else {
							e.gc.setForeground(ColorConstants.lightGray);
						}
						e.gc.setLineWidth(2);
						e.gc.drawRectangle(margin + 2, margin + 2, bounds.width - 4 - margin * 2, bounds.height - 4 - margin * 2);
						if (fIsSelected) {
							e.gc.setForeground(ColorConstants.black);
							e.gc.drawRectangle(rect);
						}
					}
				} catch (Throwable t) {
					Logs.logError(t, t.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
				}
			}
		});

		// Only the horizontal layout has an icon.
		if (!fLocationsPart.vertical) {
			// image
			iconLabel = new Label(panel, SWT.NONE);
			iconLabel.setBackground(bgColor);
			GridDataFactory.fillDefaults().grab(false, true)
					.applyTo(iconLabel);
		}

		// text
		textLabel = new Label(panel, SWT.NONE);
		textLabel.setBackground(bgColor);
		if (fLocationsPart.vertical) {
			textLabel.setAlignment(SWT.RIGHT);
			// The vertical name column is right-aligned and kept at least 60 px wide.
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, false).hint(60, SWT.DEFAULT).minSize(60, 0).applyTo(textLabel);
		} else {
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(2, 1).grab(true, false).applyTo(textLabel);
		}

		// preview image
		previewPanel = new Composite(panel, SWT.NONE);
		previewPanel.setBackground(bgColor);
		if (fLocationsPart.vertical) {
			// Vertical preview width hint is 520 by 40; the horizontal one spans three columns
			// with a height hint of 40.
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).grab(false, true).span(1, 1).hint(520, 40).applyTo(previewPanel);
		} else {
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, true).span(3, 1).hint(SWT.DEFAULT, 40).applyTo(previewPanel);
		}

		previewPanel.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				try {
					Rectangle imgBounds;
					// Horizontal: the image fills the whole preview panel. Vertical: the image
					// goes into a 479 px band, then a frame 20 px narrower than the panel is
					// drawn.
					if (!fLocationsPart.vertical) {
						imgBounds = previewPanel.getBounds();
						imgBounds.x = 0;
						imgBounds.y = 0;
						paintPreviewPanel(e.gc, imgBounds);
					} else {
						imgBounds = previewPanel.getBounds();
						// Example: a 520x40 preview panel draws the image into (11,2,479,36) and
						// the frame over (0,0,500,39).
						imgBounds.x = 11;
						imgBounds.y = 2;
						imgBounds.width = 479;
						imgBounds.height -= 4;
						paintPreviewPanel(e.gc, imgBounds);

						imgBounds = previewPanel.getBounds();
						imgBounds.x = 0;
						imgBounds.y = 0;
						imgBounds.width -= 20;
						imgBounds.height--;
						if (LocationInfo.IdePosition.TOP == getIdePosition()) {
							e.gc.drawLine(imgBounds.x, imgBounds.y, imgBounds.x + imgBounds.width, imgBounds.y);
						} else if (LocationInfo.IdePosition.BOTTOM == getIdePosition()) {
							e.gc.drawLine(imgBounds.x, imgBounds.y + imgBounds.height, imgBounds.x + imgBounds.width, imgBounds.y + imgBounds.height);
						}
						e.gc.drawLine(imgBounds.x, imgBounds.y, imgBounds.x, imgBounds.y + imgBounds.height);
						e.gc.drawLine(imgBounds.x + imgBounds.width, imgBounds.y, imgBounds.x + imgBounds.width, imgBounds.y + imgBounds.height);
					}
				} catch (Throwable t) {
					Logs.logError(t, t.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
				}
			}

		});

		// status label
		if (!fLocationsPart.vertical) {
			statusLabel = new Label(panel, SWT.NONE);
			statusLabel.setBackground(bgColor);
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.END).grab(true, true).span(3, 1).applyTo(statusLabel);
		} else {
			final Label spacer = new Label(panel, SWT.NONE);
			spacer.setBackground(bgColor);
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(1, 1).hint(60, 5).minSize(0, 5).applyTo(spacer);
		}

		return panel;

	}

	/**
	 * Scales the whole source image (0,0,width,height) into the given bounds. It skips drawing
	 * when the image is null, disposed or has zero size.
	 */
	protected void paintPreviewPanel(GC gc, Rectangle previewPanelBounds) {
		if (fPreviewImage != null && !fPreviewImage.isDisposed() && fPreviewWidth > 0 && fPreviewHeight > 0) {
			gc.drawImage(fPreviewImage, 0, 0, fPreviewWidth, fPreviewHeight, previewPanelBounds.x, previewPanelBounds.y, previewPanelBounds.width,
					previewPanelBounds.height);
		}
	}

	// template methods:
	final void dispose() {
		// Order: subclass cleanup, then menu, panel and preview image. disposed is set in finally,
		// so even after a failing step a second dispose throws.
		checkState();
		try {
			doDispose();
			if (fPopupMenuManager != null) {
				final Menu menu = fPopupMenuManager.getMenu();
				// Only detaches the menu when the parent still carries this manager's menu,
				// leaving any other menu in place.
				if (fControlPanel != null && !fControlPanel.isDisposed() && fControlPanel.getParent().getMenu() == menu) {
					fControlPanel.getParent().setMenu(null);
				}
				fPopupMenuManager.removeMenuListener(fContextMenuListener);
				fPopupMenuManager.dispose();
				fPopupMenuManager = null;
			}
			if (fControlPanel != null) {
				fControlPanel.dispose();
			}
			disposeImage();
		} finally {
			disposed = true;
		}
	}

	protected abstract void doDispose();

	/**
	 * When the preview is the shared default it returns early and the field keeps pointing at it
	 * until update replaces it. Failures are logged, not thrown.
	 */
	private void disposeImage() {
		try {
			if (fPreviewImage == DEFAULT_GRID_IMAGE) {
				return;
			}
			if (fPreviewImage != null && !fPreviewImage.isDisposed()) {
				fPreviewImage.dispose();
				fPreviewImage = null;
			}
		} catch (Throwable t) {
			Logs.logError(t, t.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Disposes the previous image before creating a new one. On a null result or an exception it
	 * falls back to the shared grid icon, so the result is never null.
	 */
	private Image recreateImage() {
		disposeImage();
		Image image = null;
		try {
			image = createImage();
		} catch (Throwable t) {
			Logs.logError(t, t.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
		if (image != null) {
			return image;
		}
		return PreviewGridDrawer.GRID_ICON_IMG;
	}

	/**
	 * Returns <code> null </code> when the status is not OK or there is no grid.
	 */
	protected Image createImage() {
		// A non-OK status or a missing grid means no preview.
		final IStatus status = getStatus();
		if (status != null && !status.isOK()) {
			return null;
		}

		final IGrid grid = getGrid();
		if (grid == null) {
			return null;
		}
		// When the editor shows a different page from this owner page, a new GridHelper for the
		// owner page is built; otherwise the editor's own helper is reused.
		final LayoutViewerEditorPart layoutViewerEditorPart = fLocationsPart.conf.layoutViewerEditorPart;
		final GridHelper gridHelper;
		if (layoutViewerEditorPart.getInputPage() != getOwnerPage()) {
			gridHelper = new GridHelper(getOwnerPage());
		} else {
			gridHelper = layoutViewerEditorPart.getGridHelper();
		}
		// Preview at scale 1.0, drawn on this part's background color.
		return PreviewGridDrawer.getPreviewImage(grid, gridHelper, 1.0, true, getBackgroundColor());
	}

	final void update() {
		// Needs createControl to have run, since textLabel, previewPanel and fControlPanel are
		// used without null checks.
		checkState();

		if (iconLabel != null) {
			iconLabel.setImage(getIcon());
		}
		// abbreviate keeps names of up to 20 characters and otherwise cuts to 17 characters plus
		// "...", e.g. "VeryLongLocationName1" becomes "VeryLongLocationN...".
		textLabel.setText(StringUtils.abbreviate(getName(), 20));

		// image
		fPreviewImage = recreateImage();
		if (fPreviewImage != null) {
			final Rectangle bounds = fPreviewImage.getBounds();
			fPreviewWidth = bounds.width;
			fPreviewHeight = bounds.height;
		} else {
			fPreviewWidth = fPreviewHeight = 0;
		}
		previewPanel.redraw();

		// A non-OK status message fills the status label, cut to 20 characters, and replaces the
		// tooltip on every control. Otherwise the status label is cleared and the subclass tooltip
		// is used, with null treated as empty.
		final IStatus status = getStatus();
		final boolean isOk = status == null || status.isOK();
		final String tooltip;
		if (isOk) {
			if (statusLabel != null) {
				statusLabel.setToolTipText("");
				statusLabel.setText("");
			}
			tooltip = Strings.nullToEmpty(getToolTipText());
		} else {
			final String statusMsg = status.getMessage();
			if (statusLabel != null) {
				statusLabel.setToolTipText(statusMsg);
				statusLabel.setText(StringUtils.abbreviate(statusMsg, 20));
			}
			tooltip = statusMsg;
		}
		fControlPanel.setToolTipText(tooltip);
		if (iconLabel != null) {
			iconLabel.setToolTipText(tooltip);
		}
		textLabel.setToolTipText(tooltip);
		previewPanel.setToolTipText(tooltip);

		// update layout of control panel
		applyGridDataToControlPanel(fControlPanel, fLocationsPart.vertical);
		fControlPanel.layout(true, true);
	}

	protected void applyGridDataToControlPanel(final Composite controlPanel, boolean vertical) {
		// Vertical: the location showing the current contents gets height hint 0, which collapses
		// its row. Horizontal: a fixed 190x118 tile.
		if (vertical) {
			final boolean hide = isReferencingCurrentContents();
			GridDataFactory.fillDefaults().grab(true, false).hint(SWT.DEFAULT, hide ? 0 : SWT.DEFAULT).applyTo(controlPanel);
		} else {
			GridDataFactory.fillDefaults().hint(190, 118).applyTo(controlPanel);
		}
	}

	/**
	 * Returns a drop command only when this location does not show the current contents and the
	 * display-coordinate mouse point lies on the panel; otherwise null.
	 */
	final Command getCommand(Point displayMouseLocation, Collection<GraphicalEditPart> selectedParts, MFScrollingGraphicalViewer graphicalViewer) {
		if (isReferencingCurrentContents()) {
			return null;
		}
		if (isInside(displayMouseLocation)) {
			return createCommand(selectedParts, getGridContainer());
		}
		return null;
	}

	/**
	 * getBounds is in parent coordinates. Zeroing x and y gives the panel's own area, and the
	 * display point is converted to panel coordinates before testing. Example: on a 190x118 panel,
	 * a point that converts to (200,10) is outside.
	 */
	protected final boolean isInside(Point displayMouseLocation) {
		final Rectangle controlBounds = getControlPanel().getBounds();
		controlBounds.y = 0;
		controlBounds.x = 0;
		displayMouseLocation = getControlPanel().toControl(displayMouseLocation.x, displayMouseLocation.y);
		return controlBounds.contains(displayMouseLocation);
	}

	/**
	 * Returns null when the container has no grid, no selected model is an IMFElement, pasting is
	 * disabled or precompute reports a problem. Otherwise it builds a paste into the grid that
	 * removes the dragged elements from where they were.
	 */
	protected Command createCommand(Collection<GraphicalEditPart> selectedParts, IGridContainer gridContainer) {
		final IGrid grid = GridHelper.getSingleGrid(gridContainer, false);
		if (grid == null) {
			return null;
		}
		// The set collapses selected parts that share one model.
		final Set<IMFElement> elementsAsSet = Sets.newHashSet();
		for (GraphicalEditPart eachSelectedPart : selectedParts) {
			final Object eachModel = eachSelectedPart.getModel();
			if (eachModel instanceof IMFElement) {
				elementsAsSet.add((IMFElement) eachModel);
			}
		}
		if (elementsAsSet.isEmpty()) {
			return null;
		}
		if (AbstractGrSysPasteCommand.ENABLED == false) {
			return null;
		} else {
			// dropped elements
			final Collection<IMFElement> elementsToRemove = Sets.newHashSet();
			for (IMFElement eachInputElement : elementsAsSet) {
				if (eachInputElement instanceof ICell) {
					// a dropped cell is removed through its parent grid
					final IGrid gridToRemove = GridHelper.getParentGrid(eachInputElement);
					Preconditions.checkState(GridType.CELL == GridType.getType(gridToRemove));
					elementsToRemove.add(gridToRemove);
				} else {
					elementsToRemove.add(eachInputElement);
				}
			}

			// The selection is packed the way a clipboard copy would be; the paste commands then
			// take their cell bounds from it.
			final CopyInfo copyInfo = ClipboardManager.createCopyInfo(elementsAsSet);
			final ClipboardElementSet clipboardElementSet = new ClipboardElementSet(copyInfo.clipboardElems, copyInfo.oldCommonParent, copyInfo.datas, copyInfo.datas2, copyInfo.attrChanges, copyInfo.copyInfoContributor);
			final ParentCellBoundsCollection parentCellBoundsCollection = ParentCellBoundsCollection.get(clipboardElementSet);
			// Pasting starts below the existing rows, at column 0. Example: a grid with 3 rows
			// gets the paste at row index 3.
			final int startingRowIndex = grid.getRowList().size();
			final AbstractGrSysPasteCommand cmd;
			// The command class follows the target grid's type: CELL grids get the cell paste, all
			// others the grid paste.
			if (GridType.CELL == GridType.getType(grid)) {
				cmd = new GrSysPasteIntoCellCommand(fLocationsPart.conf, grid, parentCellBoundsCollection, startingRowIndex, 0, elementsToRemove);
			} else {
				cmd = new GrSysPasteIntoGridCommand(fLocationsPart.conf, grid, parentCellBoundsCollection, startingRowIndex, 0, elementsToRemove);
			}

			final IStatus precomputeStatus = cmd.precompute();
			if (precomputeStatus != null && !precomputeStatus.isOK()) {
				return null;
			}
			// After a successful precompute the command must be executable, or
			// IllegalStateException is thrown.
			Preconditions.checkState(cmd.canExecute());

			return cmd;
		}
	}

	/**
	 * Default null; passed as the name argument of ProvideTempCustomLocationCommand.
	 */
	protected String getNotPlacedCustomLocationName() {
		return null;
	}

	/**
	 * Without a container it runs removeUselessCustomLocations, which changes the model through
	 * the command stack. The target is then the parent element of the new core cell's grid, or
	 * null when that step yields no cell.
	 */
	public final IGridContainer provideTargetGridContainer() {
		if (getGridContainer() != null) {
			return getGridContainer();
		}
		final ICell newCoreCell = removeUselessCustomLocations();
		if (newCoreCell != null) {
			// after the removal
			return (IGridContainer) GridHelper.getParentGrid(newCoreCell).getParentElement();
		}
		return null;
	}

	/**
	 * The owner page must be an ICustomLocationContainer; a failed cast or any other error is
	 * logged and gives null, as does a command that cannot execute. Otherwise the command goes
	 * through executeAndMerge and its coreCell is returned.
	 */
	public final ICell removeUselessCustomLocations() {
		try {
			final ProvideTempCustomLocationCommand command = new ProvideTempCustomLocationCommand((ICustomLocationContainer) getOwnerPage(), getNotPlacedCustomLocationName());
			if (!command.canExecute()) {
				return null;
			}
			final MFCommandStack commandStack = fLocationsPart.conf.getCommandStack();
			commandStack.executeAndMerge(command);
			return command.coreCell;
		} catch (Throwable t) {
			Logs.logError(t, t.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
		return null;
	}

	/**
	 * Each mouse down first runs removeUselessCustomLocations, which may change the model, and
	 * then passes the resulting cell on.
	 */
	protected void performMouseDown(boolean right) {
		final ICell newCoreCell = removeUselessCustomLocations();
		doPerformMouseDown(newCoreCell);
	}

	protected void doPerformMouseDown(ICell newCoreCell) {
		if ("".equals("")) {
			performSelectionWithJumping();
		} else {
			performSimpleSection();
		}
	}

	/**
	 * Errors are logged rather than thrown because this runs from SWT listeners.
	 */
	protected final void performSelectionWithJumping() {
		try {
			final IMFElement element = getElementToSelect();
			SpecialPagePartsHelper.selectGridOutline(element, fLocationsPart.conf.layoutViewerEditorPart);
			SpecialPagePartsHelper.selectGridOutline(element, fLocationsPart.conf.layoutViewerEditorPart);
		} catch (Throwable t) {
			Logs.logError(t, t.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Redraws only when the selected flag flips. Needs the control to exist.
	 */
	final void handleSelectionChanged(Collection<IMFElement> selectedElements) {
		final boolean isSelected = selectedElements.contains(getElementToSelect());
		if (fIsSelected == isSelected) {
			return;
		}
		fIsSelected = isSelected;

		// draw
		fControlPanel.redraw();
	}

	public abstract T getElementToSelect();

	/**
	 * The menu is emptied and rebuilt by the shared ContextMenuProvider each time it is about to
	 * show, so its items come from that provider at that moment.
	 */
	private final IMenuListener fContextMenuListener = new IMenuListener() {
		@Override
		public void menuAboutToShow(IMenuManager manager) {
			try {
				manager.removeAll();
				final ContextMenuProvider contextMenuProvider = fLocationsPart.conf.getContextMenuProvider();
				contextMenuProvider.buildContextMenu(manager);
			} catch (Throwable t) {
				Logs.logError(t, t.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
		}
	};

	/**
	 * Replaces the outline selection with just this location's element.
	 */
	protected final void performSimpleSection() {
		try {
			final IMFElement element = getElementToSelect();
			fLocationsPart.conf.setOutlineSelection(Sets.newHashSet(element));
		} catch (Throwable t) {
			Logs.logError(t, t.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Wraps the SWT event in a KeyEvent and hands it to the grid viewer's key handler, so keys
	 * pressed on this panel act as if pressed in the viewer.
	 */
	private void handleKeyDown(Event event) {
		try {
			fLocationsPart.conf.getGridGraphicalViewer().getKeyHandler().keyPressed(new KeyEvent(event));
		} catch (Throwable t) {
			Logs.logError(t, t.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
	}
}
