/*
 * Shows one search category's results in a tab as a vertically scrolling list, one page at a time,
 * with a navigation row of previous, numbered and next links underneath. Calls must come in this
 * order: createControl builds the widgets, then update receives the items and rebuilds the page.
 * The page count depends on the items-per-page preference and the item count. When the panel is
 * too narrow, the numbered links are cut down to a short window around an ellipsis. Clicking a
 * link goes through performPage, which rebuilds both the list and the navigation row.
 */
package com.cyderex.ide.store.ui.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Suppliers;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.graphics.FontProvider;
import com.cyderex.commons.eclipse.ui.graphics.JFaceFont;
import com.cyderex.commons.eclipse.ui.graphics.SystemColor;
import com.cyderex.commons.eclipse.ui.widgets.Controls;
import com.cyderex.ide.store.core.StoreModel;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.ui.StoreUI;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;

final class SearchResultArea {

	/**
	 * Font applied to the tab of the installed-items category to set it apart from the other tabs.
	 */
	private static final Font ITALIC_FONT = FontProvider.fromJFace(
			JFaceFont.DEFAULT_FONT).italic().get();

	/**
	 * Height hint for the navigation row, applied only when there is more than one page; otherwise
	 * the hint is 0 and the row takes no space.
	 */
	private static final int NAVIGATION_PANEL_HEIGHT = 32;
	
	private static final int NAVIGATION_PANEL_LINKS_SPACING = 7;
	
	/**
	 * Width and height of each numbered page link. With the spacing, each page needs 29 px when
	 * deciding whether every link fits.
	 */
	private static final int NAVIGATION_LINK_DIM = 22;
	
	private static final Color NAVIGATION_LINK_FC_COLOR = new Color(null, 111,
			160, 50);

	private static final Color NAVIGATION_LINK_TOGGLED_BG_COLOR = new Color(
			null, 52, 112, 161);

	/**
	 * Number of links shown on each side of the ellipsis in condensed mode. Condensing is
	 * considered only when there are more than 2 * 2 + 1 = 5 pages.
	 */
	private static final int NAVIGATION_LINKS_MIN = 2;

	private ScrolledComposite scrolledArea;

	private Composite navigationPanel;
	
	private final SearchPage searchPage;

	private final SearchCategory category;

	private final FormToolkit toolkit;

	private final SearchEngine engine;

	/**
	 * Set once the scrolled area has been laid out for the current content. Cleared on every
	 * rebuild so that the next visible moment triggers one relayout.
	 */
	private boolean relayoutDone;
	
	private CTabItem fTabItem;
	
	/**
	 * One-based page number. It is clamped to the page count at every rebuild, so it can
	 * temporarily exceed it.
	 */
	private int pageIndex = 1;
	
	/**
	 * Stays 0 until the first rebuild reads the preference.
	 */
	private int itemsPerPage;
	
	private final List<SearchResultItem> searchResultItems = Lists.newArrayList();

	SearchResultArea(final SearchPage searchPage, final SearchCategory category, 
			final SearchEngine engine, final FormToolkit toolkit) {
		this.searchPage = searchPage;
		this.category = category;
		this.engine = engine;
		this.toolkit = toolkit;
	}

	SearchCategory getCategory() {
		return category;
	}
	
	/**
	 * Needs createControl to have stored the tab item first.
	 */
	boolean isSelected() {
		if (fTabItem.getParent().getSelection() == fTabItem) {
			return true;
		}
		
		return false;
	}

	/**
	 * Stacks the scrolled item list above the navigation panel inside a new tab body and returns
	 * the scrolled area, not the tab body.
	 */
	Control createControl(final CTabItem tabItem) {
		fTabItem = tabItem;
		
		if (category == SearchCategory.INSTALLED) {
			tabItem.setFont(ITALIC_FONT);
		}

		final Composite tabItemContent = toolkit.createComposite(
				tabItem.getParent(), SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(tabItemContent);
		GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(tabItemContent);

		tabItem.setControl(tabItemContent);

		scrolledArea = new ScrolledComposite(tabItemContent,
				SWT.V_SCROLL);
		GridDataFactory.fillDefaults().grab(true, true)
				.applyTo(scrolledArea);
		toolkit.adapt(scrolledArea);
		
		navigationPanel = toolkit.createComposite(tabItemContent, SWT.NONE);
				
		// The condensed-or-full decision depends on the parent's width, so the navigation links
		// are rebuilt whenever the tab body is resized or moved.
		final Listener tabItemContentListener = new Listener() {
			public void handleEvent(final Event event) {
				if (navigationPanel == null || navigationPanel.isDisposed()) {
					return;
				}
				
				updateNavigationPanel();
				
				navigationPanel.layout();
			}
		};
		tabItemContent.addListener(SWT.Resize, tabItemContentListener);
		tabItemContent.addListener(SWT.Move, tabItemContentListener);
		
		// This runs before any update, with no items and itemsPerPage still 0. The float division
		// 0f/0 gives NaN, which casts to 0 and is raised to 1 page, so the panel starts empty.
		updateNavigationPanel();
		toolkit.adapt(navigationPanel);
		
		final Composite content = toolkit.createComposite(scrolledArea);
		GridLayoutFactory.fillDefaults().applyTo(content);

		scrolledArea.setContent(content);
		scrolledArea.setExpandHorizontal(true);
		scrolledArea.setExpandVertical(true);
		scrolledArea.getVerticalBar().setIncrement(16);
		Controls.initializeScrolledComposite(scrolledArea, false, true);
		relayoutDone = false;
		// relayoutScrolledArea does nothing while the area is hidden, so the relayout is posted to
		// run after the Show event has finished and the area is visible.
		scrolledArea.addListener(SWT.Show, new Listener() {
			public void handleEvent(final Event event) {
				event.display.asyncExec(new Runnable() {
					public void run() {
						relayoutScrolledArea();
					}
				});
			}
		});
		return scrolledArea;
	}

	/**
	 * Lays out the scrolled area at most once per content rebuild, and only while it is showing.
	 */
	void relayoutScrolledArea() {
		if (relayoutDone || scrolledArea == null || scrolledArea.isDisposed()
				|| !scrolledArea.isVisible()) {
			return;
		}

		Controls.relayout(scrolledArea);
		relayoutDone = true;
	}

	/**
	 * Items are used only when the state is DONE; any other state shows an empty list with a
	 * single page. When fromBegin is false, the current page number is kept, up to the last page.
	 */
	void update(final StoreModel.State state, final List<IItem> items,
			final boolean fromBegin) {
		
		// Items are rebuilt from scratch, so a state other than DONE leaves the list empty.
		searchResultItems.clear();
		
		if (state == StoreModel.State.DONE) {
			for (final Iterator<IItem> i = items.iterator(); i.hasNext();) {
				final IItem item = i.next();
				
				final SearchResultItem resultItem = new SearchResultItem(item,
						engine, toolkit, category);
				
				searchResultItems.add(resultItem);
			}
		}
		
		// When fromBegin is false the old page number is kept; updateScrolledArea clamps it down
		// if the new list is shorter.
		if (fromBegin) {
			pageIndex = 1;
		}
		
		updateScrolledArea();
	}	
	
	/**
	 * Disposes every item control and creates controls only for the current page's slice of
	 * searchResultItems, then rebuilds the navigation links to match.
	 */
	private void updateScrolledArea() {
		relayoutDone = false;
		
		final Composite content = (Composite) scrolledArea.getContent();
		
		for (final Control child : content.getChildren()) {
			child.dispose();
		}
		
		// Resets the minimum size so the scrolled area recomputes it from the new content instead
		// of keeping the old page's extent.
		scrolledArea.setMinSize(0, 0);
		
	 	final IPreferenceStore preferenceStore = StoreUI.getDefault().getPreferenceStore();
		
		// The preference is read on each rebuild, so a changed value applies at the next update. A
		// value that is not positive fails the state check.
		itemsPerPage = preferenceStore.getInt("ITEMS_PER_PAGE");
		Preconditions.checkState(itemsPerPage > 0);
		// Example: 25 items at 10 per page gives 3 pages, so page 5 is clamped to 3. The start
		// index is 20, and the loop creates items 20 to 24, then breaks at 25.
		pageIndex = Math.min(pageIndex, getPageCount());
		
		final int startIndex = (pageIndex - 1) * itemsPerPage;
		for (int i = 0; i < itemsPerPage; i++) {
			final int j = startIndex + i;
			
			if (searchResultItems.size() <= j) {
				break;
			}
			
			// Depends only on the slot's position on the page. It is false just for the last slot
			// of a page, so the last item of a partial page still gets true.
			final boolean hasNext = i < itemsPerPage - 1;
			final SearchResultItem resultItem = searchResultItems.get(j);
			final Control itemControl = resultItem.createControl(content, hasNext);
			
			GridDataFactory.fillDefaults().grab(true,  false).applyTo(itemControl);			
		}
		
		updateNavigationPanel();
		
		// Lays out the whole tab body, including all descendants, because both the item list and
		// the navigation row changed.
		navigationPanel.getParent().layout(true, true);

		relayoutScrolledArea();
	}
	
	/**
	 * Rounds up and never returns less than 1. For example, 25 items at 10 per page gives
	 * ceil(2.5) = 3, and no items gives 1.
	 */
	private int getPageCount() {
		final float size = searchResultItems.size();
		return Math.max((int) Math.ceil(size / itemsPerPage), 1);
	}

	/**
	 * Disposes the existing links and recreates them for the current page count, page index and
	 * parent width.
	 */
	private void updateNavigationPanel() {
		for (final Control child : navigationPanel.getChildren()) {
			child.dispose();
		}
		
		final int pages = getPageCount();
		
		int pageLinks = pages;
		boolean hasNotEnoughSpace = false;
		// Example: with 10 pages the links need 29 * 10 + 150 = 440 px. If the parent is narrower,
		// only 5 numbered slots are laid out: 2 links, an ellipsis and 2 more links.
		if (pages > 2 * NAVIGATION_LINKS_MIN + 1) {
			final int available = navigationPanel.getParent().getBounds().width;
			final int required = (NAVIGATION_LINK_DIM + NAVIGATION_PANEL_LINKS_SPACING) * pages + 150;
			hasNotEnoughSpace = required > available;
			if (hasNotEnoughSpace) {
				pageLinks = (2 * NAVIGATION_LINKS_MIN) + 1;
			}
		}
		
		GridDataFactory.fillDefaults()
			.align(SWT.CENTER, SWT.FILL)
			.grab(true, false)
			.hint(SWT.DEFAULT, pages > 1 ? NAVIGATION_PANEL_HEIGHT : 0)
			.applyTo(navigationPanel);
		
		// One column each for previous, the numbered slots and next. With a single page there are
		// no links and just one column.
		GridLayoutFactory.fillDefaults()
				.numColumns(pages > 1 ? pageLinks + 2 : 1)
				.extendedMargins(4, 0, 0, 2).spacing(NAVIGATION_PANEL_LINKS_SPACING, 0)
				.applyTo(navigationPanel);
		
		if (pages > 1) {
			final Hyperlink previousLink = createHyperlink(navigationPanel, toolkit,
					"<< previous", "Go to previous page", pageIndex > 1, false, false);
			// Each link carries a supplier of its target page under this key. Previous and next
			// use Integer.MIN_VALUE and Integer.MAX_VALUE instead of a page number.
			previousLink.setData(StoreEditor.GO_TO_PAGE_RETRIEVER_DATA, Suppliers.ofInstance(Integer.MIN_VALUE));
			previousLink.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					performPage(pageIndex - 1);
				}
				
			});
			
			// Chooses the first page of the left pair (pagA) and of the right pair (pagB). With 10
			// pages, page 1 or 2 shows 1 2 … 9 10, and page 5 shows 4 5 … 9 10.
			if (hasNotEnoughSpace) {
				// pagination
				int pagA = 1;
				int pagB = 1;
				final int margin = NAVIGATION_LINKS_MIN;
				final int leftMargin = 1;
				final int rightMargin = pages - margin;
				if (pageIndex >= 1 && pageIndex <= 1 + margin - leftMargin) {
					pagA = leftMargin;
					pagB = rightMargin + 1;
				} else if (pageIndex > 1 + margin - leftMargin && pageIndex < pages - margin) {
					pagA = pageIndex - margin + leftMargin;
					pagB = rightMargin + 1;
				} else if (pageIndex == pages - margin) {
					pagA = pages - (2 * margin) - 1;
					pagB = rightMargin;
				} else if (pageIndex > pages - margin && pageIndex <= pages) {
					pagA = pages - (2 * margin) - 1;
					pagB = rightMargin + 1;
				} else {
					// Reached only when pageIndex lies outside 1..pages.
					throw new RuntimeException("Unexpected state index = "
							+ pageIndex + " pages=" + pages);
				}
				for (int i = 0; i < margin; i++) {
					addPageHyperlink(pagA + i);
				}
				// The ellipsis is built as a disabled link so it gets the same size and painting
				// as the other links.
				createHyperlink(navigationPanel, toolkit, "...",
						"", true, false, false).setEnabled(false);
				for (int i = 0; i < margin; i++) {
					addPageHyperlink(pagB + i);
				}
			} else {
				for (int p = 1; p <= pages; p++) {
					addPageHyperlink(p);
				}
			}
			
			final Hyperlink nextLink = createHyperlink(navigationPanel, toolkit,
					"next >>", "Go to next page", pageIndex < pages, false,	false);
			nextLink.setData(StoreEditor.GO_TO_PAGE_RETRIEVER_DATA, Suppliers.ofInstance(Integer.MAX_VALUE));
			nextLink.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					performPage(pageIndex + 1);
				}
			});
		}
	}
	
	/**
	 * Adds one fixed-size numbered link; the link for the current page is drawn as toggled.
	 */
	private void addPageHyperlink(final int p) {
		final Hyperlink pageLink = createHyperlink(navigationPanel, toolkit,
				Integer.toString(p), "Go to page " + p, true,
				true, p == pageIndex);
		pageLink.setData(StoreEditor.GO_TO_PAGE_RETRIEVER_DATA, Suppliers.ofInstance(p));
		pageLink.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				performPage(p);
			}
		});
	}
	
	/**
	 * Creates a hyperlink with empty text and paints the label itself, centred on a white or
	 * toggled background. Page links get a fixed square with a grey border; other links are as
	 * wide as their text.
	 */
	private static Hyperlink createHyperlink(final Composite parent, 
			final FormToolkit toolkit, final String label,
			final String toolTipText, final boolean enabled, 
			final boolean isPageHyperlink, final boolean toggled) {
		final Point labelExtent = Controls.textExtent(label, parent);
		
		final int xHint = isPageHyperlink ? NAVIGATION_LINK_DIM
				: Controls.textExtent(label, parent).x;
		
		// The text stays empty because the paint listener draws the label, which lets it set its
		// own colours and position.
		final Hyperlink link = toolkit.createHyperlink(parent, "", SWT.NONE);
		Preconditions.checkState(true);

		GridDataFactory.fillDefaults().grab(false, true)
				.align(SWT.FILL, SWT.CENTER).indent(0, 2 + 8)
				.hint(xHint, NAVIGATION_LINK_DIM)
				.applyTo(link);

		link.setUnderlined(false);
		// A disabled link gets no tooltip and is painted grey.
		link.setEnabled(enabled);
		if (enabled) {
			link.setToolTipText(toolTipText);
		}
		
		link.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(final PaintEvent e) {
				// Any failure while painting is logged to the plug-in's log instead of being
				// thrown out of the paint callback.
				try {
					doPaintControl(e);					
				} catch (final Throwable exc) {
					Logs.logError(exc, StoreUI.getDefault().getBundle());
				}
			}
			
			private void doPaintControl(final PaintEvent e) {
				final GC gc = e.gc;
				if (toggled) {
					gc.setBackground(NAVIGATION_LINK_TOGGLED_BG_COLOR);
				} else {					
					gc.setBackground(e.display.getSystemColor(SWT.COLOR_WHITE));
				}
				gc.fillRectangle(e.x, e.y, e.width, e.height);
				if (isPageHyperlink) {
					gc.setForeground(e.display.getSystemColor(SWT.COLOR_GRAY));
					gc.drawRectangle(e.x, e.y, e.width - 1, e.height - 1);
				}
				// Centres the label in the paint area. For example, a 22 px wide link with an 8 px
				// label starts drawing at x = 7.
				final int x = (e.width - labelExtent.x) / 2;
				final int y = (e.height - labelExtent.y) / 2;
				if (!enabled) {
					gc.setForeground(e.display.getSystemColor(SWT.COLOR_GRAY));
				} else if (toggled) {
					gc.setForeground(e.display.getSystemColor(SWT.COLOR_WHITE));
				} else {
					gc.setForeground(NAVIGATION_LINK_FC_COLOR);
				}
				gc.drawText(label, x, y, true);
			}
		});
		
		return link;
	}
	
	/**
	 * Stores the requested page and rebuilds. Values above the page count are clamped in
	 * updateScrolledArea.
	 */
	protected void performPage(int p) {
		pageIndex = p;
		
		updateScrolledArea();
	}
	
	/**
	 * Selects this tab, finds the requested result and delegates installation to it. Returns a
	 * message string, either the item's own result or a not-found text.
	 */
	String installItem(final String itemId, final String itemName, 
			final String resourcePathToOpen) {
		final Shell shell = scrolledArea.getShell();
		Preconditions.checkNotNull(shell, "Missing shell");
		Preconditions.checkArgument(!shell.isDisposed(), 
				"Invalid disposed shell");
		
		if (Strings.isNullOrEmpty(itemId) 
				&& Strings.isNullOrEmpty(itemName)) {
			throw new RuntimeException("Invalid empty item id and name");
		}
		
		// The tab must become selected before installing, otherwise the state check fails.
		boolean selectedTabItem = searchPage.selectTab(fTabItem);
		Preconditions.checkState(selectedTabItem, "Invalid selected tab");
		
		SearchResultItem searchResultItem = null;
		for (final SearchResultItem obj : searchResultItems) {
			// When an id is given, only ids are compared and the name is ignored. Names are
			// compared only when the id is empty. The first match ends the loop.
			if (!Strings.isNullOrEmpty(itemId)) {
				final String objItemId = obj.getItemId();
				if (itemId.equals(objItemId)) {
					searchResultItem = obj;
				} else {
					continue;
				}
			} else if (!Strings.isNullOrEmpty(itemName)) {
				final String objItemName = obj.getItemName();
				if (itemName.equals(objItemName)) {
					searchResultItem = obj;
				} else {
					continue;
				}
			}
			
			break;
		}
		
		if (searchResultItem == null) {
			return "Add-on not found";
		}
		
		return searchResultItem.tryToInstall(shell, resourcePathToOpen,
				searchPage);
	}

	/**
	 * Replaces the list with a centred "loading" banner. The navigation row and page number are
	 * left unchanged.
	 */
	public void loading() {
		final Composite content = (Composite) scrolledArea.getContent();
		
		for (final Control child : content.getChildren()) {
			child.dispose();
		}
		
		scrolledArea.setMinSize(0, 0);
		
		final Composite mainArea = toolkit.createComposite(content);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(mainArea);
		GridLayoutFactory.fillDefaults().margins(8, 16).applyTo(mainArea);
		
		final Label label = toolkit.createLabel(mainArea,
				"Loading add-ons. Please wait...", SWT.CENTER);
		label.setFont(JFaceFont.BANNER_FONT.get());
		label.setForeground(SystemColor.DARK_GRAY.get());
		GridDataFactory.fillDefaults().grab(true, false).applyTo(label);
		
		Controls.relayout(scrolledArea);
	}

}
