/*
 * Shows a borderless floating menu of connection filters under a toolbar button, and toggles a
 * filter when one of its rows is clicked. run opens the shell; createFilterButtonInfo reads the
 * filters offered by the helper and the current state of the filter manager, building one
 * FilterButtonInfo per filter, and createControl turns each info into a painted row. The row
 * listeners dispose the shell after a click, a key press or release, a close, a deactivation or a
 * focus loss, and leaving a row is handed to GraphToolBarToolEntryButton. notifyShellOpened and
 * notifyShellClosed call toggleButton with true and false around the menu's life.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.actions.ITopToolBarDropDownButtonInfo;
import com.cyderex.commons.mf.ui.editors.AlphaConnectionFilterManager;
import com.cyderex.commons.mf.ui.editors.GraphToolBarToolEntryButton;
import com.cyderex.commons.mf.ui.editors.ITopToolBarContributor;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.editors.WebViewTopToolBarContributor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public final class InOutLinksFilterMenuAction extends AbstractFilterMenuAction {

	/**
	 * Fully qualified name of this class, for use as an identifier.
	 */
	public final static String ID = InOutLinksFilterMenuAction.class.getName();
	/**
	 * Returned by getWidthHint; when this menu is placed, openShell uses the companion action's
	 * width hint, not this one.
	 */
	static final int WIDTH_HINT = 10;
	/**
	 * Loaded once when the class initialises; its width is reserved in every row next to the
	 * widest label, and each row's painter receives it.
	 */
	private static final Image CHECKED_IMG = MFImages.TOOLBAR_BUTTON_CHECKED.get();

	/**
	 * Only its width hint is used, to move the menu's left edge in openShell; it is set by the
	 * constructor and never replaced.
	 */
	private final AbstractFilterMenuAction activeConnectionFiltersMenuAction;

	public InOutLinksFilterMenuAction(final ITopToolBarContributor helper,
			final AbstractFilterMenuAction activeConnectionFiltersMenuAction) {
		super(helper, "Connection Filters");
		this.activeConnectionFiltersMenuAction = activeConnectionFiltersMenuAction;
	}

	@Override
	public void run() {
		// Each call builds a new shell; the action keeps no reference to it, only the row
		// listeners that later dispose it.
		openShell(getButtonCtrl());
	}

	@Override
	protected int getWidthHint() {
		return WIDTH_HINT;
	}

	/**
	 * Builds, sizes, places and shows the menu, then returns it. All rows get the same width, so
	 * the menu forms one aligned column.
	 */
	private final Shell openShell(final Control buttonCtrl) {

		// Creates shell
		final Shell shell = new Shell(Workbenches.getActiveShell(), SWT.NO_TRIM | SWT.ON_TOP | SWT.TOOL);
		// Transparency is read from the graph editor's multi-editor each time the menu opens.
		shell.setAlpha(getGraphEditor().getMultiEditor().getFloatingMenuAlpha());
		shell.setFont(FontHelper.GRAPH_TOOL_BAR_ENTRY_BUTTON_FONT);
		shell.setBackground(MFGraphEditor.TOOLBAR_SUB_BTN_BG_COLOR_1);
		final GridLayout shellGridLayout = new GridLayout();
		shellGridLayout.verticalSpacing = 0;
		shellGridLayout.horizontalSpacing = 0;
		shellGridLayout.marginHeight = 0;
		shellGridLayout.marginWidth = 0;
		shell.setLayout(shellGridLayout);

		// Main creation loop
		List<ITopToolBarDropDownButtonInfo> filterButtonInfoList = createFilterButtonInfo();
		// createFilterButtonInfo returns null when there is no filter manager, no filters or an
		// error; the empty list then gives a shell with no rows.
		if ( filterButtonInfoList == null ) {
			filterButtonInfoList = new ArrayList<ITopToolBarDropDownButtonInfo>();
		}
		int shellWidth = 0;
		// This first pass only measures, because every row needs the final shared width before any
		// row is created.
		for ( final ITopToolBarDropDownButtonInfo info : filterButtonInfoList) {
			final Dimension requiredTextSize = info.getRequiredTextSize();
			shellWidth = Math.max(shellWidth, requiredTextSize.width);
		}
		// Widest label plus the checked image plus 5 pixels: labels 80 and 120 wide with a
		// 16-pixel image give 120 + 16 + 5 = 141, and each row then asks for 143 in createControl.
		shellWidth = shellWidth + CHECKED_IMG.getBounds().width + 5;
		for ( final ITopToolBarDropDownButtonInfo info : filterButtonInfoList) {
			createControl(shell, info, shellWidth);
		}

		// Computes location
		shell.pack();
		// Maps the button's bounds from its parent's coordinates to display coordinates, because
		// the shell is top-level and is positioned on the display.
		final Rectangle parentRect = buttonCtrl.getDisplay().map(buttonCtrl.getParent(), null,
				buttonCtrl.getBounds());
		// Starts one pixel left of the button, moved further left by the companion action's width
		// hint; y sits 3 pixels below the button's bottom edge.
		int x = parentRect.x - 1 - activeConnectionFiltersMenuAction.getWidthHint();
		final int y = parentRect.y + buttonCtrl.getSize().y + 3;

		// Takes the X location in order to show the shell in the current screen
		shellWidth = shell.getSize().x;
		// shellWidth now holds the packed width, which includes the extra 2 pixels per row,
		// instead of the estimate above.
		final int windowWidth = shell.getDisplay().getBounds().width;
		final int rightShell = x + shellWidth;
		// Moves left by whatever overflows the display's right edge, never below 0: with x 1900, a
		// packed width of 150 and a 1920-wide display, the overflow is 130 and x becomes 1770.
		x = Math.max(0, x - Math.max(0, rightShell - windowWidth));

		// Shows shell
		shell.setLocation(x, y);
		shell.setVisible(true);
		shell.setFocus();
		// The button is switched on only after the shell is visible and focused; it is switched
		// off by notifyShellClosed from the row close listeners.
		notifyShellOpened();

		// Returns shell
		return shell;
	}

	/**
	 * Adds one fixed-size row for info and wires its painting, closing and click handling. Each
	 * row gets its own _Listener over the same shell.
	 */
	private final void createControl(final Shell shell, final ITopToolBarDropDownButtonInfo info,
			final int shellWidth) {

		// Creates main control
		final Composite ctrl = new Composite(shell, SWT.NONE);
		// Takes the font set on the shell in openShell.
		ctrl.setFont(ctrl.getParent().getFont());
		final GridData ctrlGridData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		// Two pixels wider than the shared width and 27 pixels tall; the row does not take extra
		// space in either direction.
		ctrlGridData.widthHint = shellWidth + 2;
		ctrlGridData.heightHint = 27;
		ctrl.setLayoutData(ctrlGridData);
		final GridLayout ctrlGridLayout = new GridLayout();
		ctrlGridLayout.verticalSpacing = 0;
		ctrlGridLayout.horizontalSpacing = 0;
		ctrlGridLayout.marginHeight = 0;
		ctrlGridLayout.marginWidth = 0;
		ctrl.setLayout(ctrlGridLayout);

		// Creates a painting listener
		final ITopToolBarDropDownButtonInfo._PaintingListener paintingListener = new ITopToolBarDropDownButtonInfo._PaintingListener(
				info, ctrl, CHECKED_IMG);
		// The same painter is registered for repaint, mouse move and mouse exit, so it is told of
		// pointer movement as well as paint requests.
		ctrl.addPaintListener(paintingListener);
		ctrl.addListener(SWT.MouseExit, paintingListener);
		ctrl.addListener(SWT.MouseMove, paintingListener);

		// Close when mouse exit
		final _Listener listener = new _Listener(shell);
		// Hands the row and its _Listener to GraphToolBarToolEntryButton so that leaving the row
		// can dispose the shell.
		GraphToolBarToolEntryButton.addCloseOnMouseExitListener(ctrl, listener, 0);
		// Any key pressed or released in the shell or in the row disposes the menu.
		shell.addKeyListener(listener);
		ctrl.addKeyListener(listener);

		// Automatically close
		final Listener closeListener = new Listener() {

			@Override
			public void handleEvent(final Event event) {
				// Disposes first, then switches the button off; a failure while switching is
				// logged instead of being thrown into the SWT event loop.
				listener.disposeLastShell();
				try {
					notifyShellClosed();
				} catch (final Throwable e1) {
					Logs.logError(e1, e1.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
				}
			}
		};
		// Registered once for each row, so the shell carries one such listener per filter;
		// closing, losing activation or losing focus all end the menu.
		shell.addListener(SWT.Close, closeListener);
		shell.addListener(SWT.Deactivate, closeListener);
		shell.addListener(SWT.FocusOut, closeListener);

		// Handles click
		ctrl.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(final MouseEvent e) {
				// A click always closes the menu, but a disabled row skips perform, so a filter
				// that depends on an inactive main filter cannot be toggled.
				if ( info.isEnabled() ) {
					info.perform();
				}
				listener.disposeLastShell();
			}
		});
	}

	/**
	 * Called when the shell is opened
	 */
	protected void notifyShellOpened() {
		toggleButton(true);
	}

	/**
	 * Called when the shell is closed
	 */
	protected void notifyShellClosed() {
		toggleButton(false);
	}

	/**
	 * Returns one info per available filter in the helper's order, or null when the manager is
	 * missing, the filter list is null or empty, or any step throws, including a
	 * ClassCastException when the helper is not a WebViewTopToolBarContributor.
	 */
	private List<ITopToolBarDropDownButtonInfo> createFilterButtonInfo() {
		try {
			final AlphaConnectionFilterManager filterManager = getFilterManager();
			if ( filterManager == null ) {
				return null;
			}
			final List<FilterButtonData> filters = ((WebViewTopToolBarContributor) getHelper())
					.getAvailableFilters();
			if ( filters == null || filters.isEmpty() ) {
				return null;
			}
			final List<ITopToolBarDropDownButtonInfo> list = new ArrayList<ITopToolBarDropDownButtonInfo>();
			boolean isFirst = true;
			final Iterator<FilterButtonData> i = filters.iterator();
			while (i.hasNext()) {
				final FilterButtonData filterButtonData = i.next();
				// The selected state is read here and fixed in the info; perform toggles from this
				// snapshot, not from a fresh read.
				final boolean isTurnedOnFilter = filterManager.isTurnedOnFilter(filterButtonData.filter);
				// isLast is read after next(), so it is true only for the final filter; with a
				// single filter, that row is both first and last. The filter's name() serves as
				// debug id.
				list.add(new FilterButtonInfo(filterButtonData.filter.name(), isTurnedOnFilter, isFirst, !i
						.hasNext(), filterButtonData.isInverted, filterButtonData, filterManager));
				isFirst = false;
			}
			return list;
		} catch (final Throwable e) {
			return null;
		}
	}

	/**
	 * An inner, non-static class, so getButtonCtrl can reach the enclosing action's button.
	 */
	private abstract class AbstractFilterButtonInfo extends ITopToolBarDropDownButtonInfo.AbstractDropDownButtonInfo {

		public final AlphaConnectionFilterManager filterManager;

		/**
		 *
		 * Class constructor.
		 *
		 * @param debugId
		 *            the id for debug
		 * @param filterManager
		 *            the filter manager
		 * @param isFirst
		 *            if it is the first button of the group
		 * @param isLast
		 *            if it is the last button of the group
		 * @param label
		 *            the label
		 * @param isInverted
		 *            <code>true</code> if the filter is inverted, otherwise false
		 *
		 */
		public AbstractFilterButtonInfo(final String debugId, final AlphaConnectionFilterManager filterManager,
				final boolean isFirst, final boolean isLast, final String label, final boolean isInverted) {
			super(debugId, isFirst, isLast, label, isInverted);
			this.filterManager = filterManager;
			// Checked after the field is assigned, so a null manager makes construction fail with
			// an assertion failure.
			Assert.isNotNull(filterManager);
		}

		public Control getButtonCtrl() {
			return InOutLinksFilterMenuAction.this.getButtonCtrl();
		}
	}

	/**
	 * One filter row: its label comes from the filter data, it carries the selected flag captured
	 * at build time, and it decides whether the row can be clicked.
	 */
	private final class FilterButtonInfo extends AbstractFilterButtonInfo {

		public final boolean fIsSelected;
		public final FilterButtonData filterButtonData;

		/**
		 * {@link FilterButtonInfo} class constructor.
		 *
		 * @param debugId
		 *            the id for debug
		 * @param isSelected
		 *            if the filter is currently turned on
		 * @param isFirst
		 *            if it is the first button of the group
		 * @param isLast
		 *            if it is the last button of the group
		 * @param isInverted
		 *            <code>true</code> if the filter is inverted, otherwise false
		 * @param filterButtonData
		 *            the filter data
		 * @param filterManager
		 *            the filter manager
		 */
		public FilterButtonInfo(final String debugId, final boolean isSelected, final boolean isFirst,
				final boolean isLast, final boolean isInverted, final FilterButtonData filterButtonData,
				final AlphaConnectionFilterManager filterManager) {
			super(debugId, filterManager, isFirst, isLast, filterButtonData.label, isInverted);
			this.fIsSelected = isSelected;
			this.filterButtonData = filterButtonData;
			Assert.isNotNull(filterButtonData);
		}

		@Override
		public final void perform() {
			try {
				// Sets the opposite of the state captured when the menu was built; errors are
				// logged, so the click still goes on to close the menu.
				filterManager.changeFilter(filterButtonData.filter, !fIsSelected);
			} catch (final Throwable e) {
				Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
		}

		@Override
		public boolean isSelected() {
			return fIsSelected;
		}

		@Override
		public boolean isEnabled() {
			// Filters that do not depend on the main filter are always clickable; the others only
			// while filterManager.isActiveFilter() returns true.
			if ( !filterButtonData.dependsOnMainFilter ) {
				return true;
			}
			return filterManager.isActiveFilter();
		}
	}

	/**
	 * Disposes one menu shell; a row uses it for its mouse-exit, key and close handling.
	 */
	private static final class _Listener implements GraphToolBarToolEntryButton.ISubToolEntryRunner, KeyListener {

		/**
		 * Set to null after disposal, so later calls to disposeLastShell return at once.
		 */
		Shell shell;

		/**
		 * @param shell
		 *            the shell to dispose
		 */
		public _Listener(final Shell shell) {
			this.shell = shell;
		}

		public void disposeLastShell() {
			try {
				// Returns without acting when the shell is null, disposed or hidden, so a trigger
				// from another listener after the menu is gone does nothing.
				if ( shell == null || shell.isDisposed() || !shell.isVisible() ) {
					return;
				}
				// Hidden before disposal; disposing the shell also disposes the rows it contains.
				shell.setVisible(false);
				shell.dispose();
				shell = null;
			} catch (final Throwable e1) {
				Logs.logError(e1, e1.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
		}

		@Override
		public void performSubButton(final ToolEntry subToolEntry) {
			// Not supported: any call throws a RuntimeException.
			throw new RuntimeException("Unsupported method");
		}

		public void keyPressed(final KeyEvent e) {
			disposeLastShell();
		}

		public void keyReleased(final KeyEvent e) {
			disposeLastShell();
		}
	}

	/**
	 * Fixed description of one filter the helper offers: which filter it is, its label, the
	 * inverted flag passed on to the row, and whether it needs the main filter.
	 */
	public static final class FilterButtonData {

		public final boolean dependsOnMainFilter;
		public final AlphaConnectionFilterManager.Filter filter;
		public final String label;
		public final boolean isInverted;

		/**
		 *
		 * FilterButtonData class constructor.
		 *
		 * @param filter
		 * @param label
		 * @param isInverted
		 * @param dependsOnMainFilter
		 */
		public FilterButtonData(final AlphaConnectionFilterManager.Filter filter, final String label,
				final boolean isInverted, final boolean dependsOnMainFilter) {
			super();
			this.filter = filter;
			this.isInverted = isInverted;
			this.dependsOnMainFilter = dependsOnMainFilter;
			// A null label becomes an empty string, so FilterButtonInfo never hands null as the
			// row label.
			this.label = StringUtils.defaultString(label);
			// Throws NullPointerException for a null filter; the check runs after the fields are
			// set.
			Preconditions.checkNotNull(this.filter);
		}
	}
}
