/*
 * Builds a two-column checkbox tree that lists pages with their validation problem and lets the
 * user pick which pages to convert. DetailsContentProvider builds parent and child maps once,
 * walking each page up through its ancestors, and puts model-level parents under a synthetic root.
 * CheckStateListener spreads a check down a subtree and then recomputes each ancestor as checked,
 * unchecked or grayed. createControl must run before getChosenPages, because the viewer is created
 * there. getChosenPages returns the checked pages that are not grayed.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.dialogs.SimpleTreeTableViewer;
import com.cyderex.ide.core.grid.managers.PageValidation;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

final class LayoutManagerConversionManuallyPart {

	private final _LabelProvider labelProvider;
	private final DetailsContentProvider contentProvider;

	/**
	 * Null until createControl runs; getChosenPages and checkAll dereference it, so they need the
	 * control to exist first.
	 */
	private CheckboxTreeViewer treeViewer;

	public LayoutManagerConversionManuallyPart(
			final Map<? extends IGenericPanelLike, PageValidation> pages2problem) {
		this.contentProvider = new DetailsContentProvider(pages2problem);
		// Looks problems up in the same map that feeds the content provider. Elements that are not
		// pages, such as ancestor containers, get a null message and OK severity. So do pages with
		// no entry in the map.
		this.labelProvider = new _LabelProvider() {

			@Override
			String getProblemMessage(final Object element) {
				if (element instanceof IGenericPanelLike) {
					final PageValidation pageValidation = pages2problem
							.get(element);
					if (pageValidation == null) {
						return null;
					}
					return pageValidation.problemDescription;
				}
				return null;
			}

			@Override
			int getProblemSeverity(final Object element) {
				if (element instanceof IGenericPanelLike) {
					final PageValidation pageValidation = pages2problem
							.get(element);
					if (pageValidation == null) {
						return IStatus.OK;
					}
					return pageValidation.severity;
				}
				return IStatus.OK;
			}

		};
	}

	/**
	 * A grayed page is only partly selected because some of its descendants are unchecked, so it
	 * is skipped. Any other checked IGenericPanelLike is returned, including ancestors that the
	 * tree pulled in.
	 */
	public Collection<? extends IGenericPanelLike> getChosenPages() {
		final Set<IGenericPanelLike> choosenPages = Sets.newHashSet();
		for (final Object element : treeViewer.getCheckedElements()) {
			if (!(element instanceof IGenericPanelLike)
					|| treeViewer.getGrayed(element)) {
				continue;
			}
			choosenPages.add((IGenericPanelLike) element);
		}
		// The result is a read-only view of a hash set, so it has no duplicates and no defined
		// order.
		return Collections.unmodifiableCollection(choosenPages);
	}

	public Control createControl(final Composite parent) {
		final Composite panel = new Composite(parent, SWT.NONE);
		panel.setFont(panel.getParent().getFont());
		GridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false)
				.spacing(6, 0).margins(0, 0).applyTo(panel);

		treeViewer = new CheckboxTreeViewer(panel, SWT.MULTI
				| SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.BORDER);
		// Expanding every level when the input is set means nested items exist in the widget when
		// setForegroundColor walks the item tree below.
		treeViewer.setAutoExpandLevel(TreeViewer.ALL_LEVELS);
		treeViewer.setLabelProvider(labelProvider);
		treeViewer.setContentProvider(contentProvider);
		treeViewer.setComparator(WebMLTreeChildrenComparator.INSTANCE
				.asViewerComparator());
		// Checks made by the user go through the listener, which cascades them to descendants and
		// ancestors. Calls to setSubtreeChecked made from code do not trigger it.
		CheckStateListener.addListener(treeViewer);

		// Create the tree
		final Tree tree = treeViewer.getTree();
		tree.setLinesVisible(true);
		tree.setHeaderVisible(true);
		final String[] columnProperties = { "Element", "Problem" };
		treeViewer.setColumnProperties(columnProperties);

		// first column
		final TreeColumn column0 = new TreeColumn(tree, SWT.LEFT, 0);
		column0.setText(columnProperties[0]);
		column0.setWidth(220);

		// second column
		final TreeColumn column1 = new TreeColumn(tree, SWT.LEFT, 1);
		column1.setText(columnProperties[1]);
		column1.setWidth(340);

		// The width hint is the sum of both column widths plus slack: 220 + 340 + 10 = 570 pixels.
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
				.hint(
						column0.getWidth()
								+ column1.getWidth() + 10, -1).applyTo(tree);

		// The input is the synthetic root, so getElements returns its children as the top-level
		// rows.
		treeViewer.setInput(contentProvider.root);

		// Starts with every page selected and nothing grayed.
		checkAll(true);
		// Runs after setInput and auto-expansion so the items exist; column 1 is the Problem
		// column.
		setForegroundColor(tree.getItems(), 1);

		final MenuManager popupMenuManager = new MenuManager();
		popupMenuManager.add(SimpleTreeTableViewer.createExpandCollapseAction(treeViewer, true));
		popupMenuManager.add(SimpleTreeTableViewer.createExpandCollapseAction(treeViewer, false));
		tree.setMenu(popupMenuManager.createContextMenu(tree));

		// create the composite that hold the two button stacked
		final Composite selectionButtonsPanel = new Composite(panel, SWT.NONE);
		selectionButtonsPanel.setFont(selectionButtonsPanel.getParent()
				.getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).grab(
				false, false).span(1, 1).applyTo(selectionButtonsPanel);
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).margins(
				0, 0).applyTo(selectionButtonsPanel);
		final Button selectAllButton = new Button(selectionButtonsPanel,
				SWT.PUSH);
		selectAllButton.setText("Select All");
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false,
				false).span(1, 1).applyTo(selectAllButton);
		selectAllButton.addSelectionListener(new SelectionListener() {

			public void widgetSelected(final SelectionEvent e) {
				checkAll(true);
			}

			public void widgetDefaultSelected(final SelectionEvent e) {
				widgetSelected(e);
			}

		});
		final Button deselectAllButton = new Button(selectionButtonsPanel,
				SWT.PUSH);
		deselectAllButton.setText(" Deselect All ");
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false,
				false).span(1, 1).applyTo(deselectAllButton);
		deselectAllButton.addSelectionListener(new SelectionListener() {

			public void widgetSelected(final SelectionEvent e) {
				checkAll(false);
			}

			public void widgetDefaultSelected(final SelectionEvent e) {
				widgetSelected(e);
			}

		});

		return panel;
	}

	/**
	 * Recurses through the item tree and paints column c red only where the element's severity is
	 * ERROR. Warnings and OK rows keep the default colour. A null or empty array ends the
	 * recursion.
	 */
	private void setForegroundColor(final TreeItem[] items, final int c) {
		if (items == null || items.length <= 0) {
			return;
		}
		for (final TreeItem item : items) {
			final Object element = item.getData();
			final int severity = labelProvider.getProblemSeverity(element);
			if (severity == IStatus.ERROR) {
				item.setForeground(c, ColorConstants.red);
			}
			setForegroundColor(item.getItems(), c);
		}
	}

	/**
	 * Sets every top-level subtree to one state and then clears all gray marks. Once the whole
	 * tree is uniform, no node is partly selected.
	 */
	private void checkAll(final boolean checked) {
		final ITreeContentProvider provider = (ITreeContentProvider) treeViewer
				.getContentProvider();
		for (final Object subRoot : provider.getChildren(contentProvider.root)) {
			treeViewer.setSubtreeChecked(subRoot, checked);
		}
		treeViewer.setGrayedElements(new Object[0]);
	}

	private static final class CheckStateListener implements
			ICheckStateListener {

		private final CheckboxTreeViewer viewer;

		public static final CheckStateListener addListener(
				final CheckboxTreeViewer treeViewer) {
			final CheckStateListener checkStateListener = new CheckStateListener(
					treeViewer);
			treeViewer.addCheckStateListener(checkStateListener);
			return checkStateListener;
		}

		private CheckStateListener(final CheckboxTreeViewer viewer) {
			this.viewer = viewer;
		}

		public void checkStateChanged(final CheckStateChangedEvent event) {
			check(event.getElement(), event.getChecked());
		}

		/**
		 * The toggled node is now uniform with its subtree, so its gray mark is cleared before its
		 * ancestors are recomputed.
		 */
		private void check(final Object element, final boolean isChecked) {
			viewer.setSubtreeChecked(element, isChecked);
			viewer.setGrayed(element, false);
			updateParent(getParent(element));
		}

		private Object getParent(final Object element) {
			if (element == null) {
				return null;
			}
			return getContentProvider().getParent(element);
		}

		private DetailsContentProvider getContentProvider() {
			return (DetailsContentProvider) viewer.getContentProvider();
		}

		/**
		 * Derives the parent's state from its direct children. Example: children A checked and B
		 * unchecked form a mix, so the parent and every ancestor become gray-checked. If all
		 * children are checked and none is grayed, the parent is checked, and the walk continues
		 * upward. A grayed child counts as checked but blocks "all checked", which forces a mix.
		 * allChecked and allUnchecked stay true together only when there are no children.
		 */
		private void updateParent(final Object parent) {
			if (parent == null) {
				return;
			}

			boolean allChecked = true;
			boolean allUnchecked = true;
			for (final Object child : getContentProvider().getChildren(parent)) {
				if (viewer.getChecked(child)) {
					allUnchecked = false;
				} else {
					allChecked = false;
				}
				if (viewer.getGrayed(child)) {
					allChecked = false;
				}
				if (!allChecked && !allUnchecked) {
					break;
				}
			}
			if (allChecked && allUnchecked) {
				return;
			}
			if (!allChecked && !allUnchecked) {
				setParentsGrayed(parent);
			} else {
				viewer.setChecked(parent, allChecked);
				viewer.setGrayed(parent, false);
				updateParent(getParent(parent));
			}
		}

		/**
		 * Does not inspect siblings, because one partly selected child makes every ancestor partly
		 * selected. The root's null parent stops the recursion.
		 */
		private void setParentsGrayed(final Object parent) {
			if (parent == null) {
				return;
			}
			viewer.setGrayChecked(parent, true);
			setParentsGrayed(getParent(parent));
		}

	}

	/**
	 * Column 0 comes from the shared WebML label provider. Column 1 shows the problem message that
	 * the subclass supplies; an empty message is turned into null.
	 */
	private static abstract class _LabelProvider extends LabelProvider
			implements ITableLabelProvider {

		@Override
		public String getText(final Object element) {
			return getColumnText(element, 0);
		}

		@Override
		public Image getImage(final Object element) {
			return getColumnImage(element, 0);
		}

		public Image getColumnImage(final Object element, final int columnIndex) {
			if (columnIndex == 0) {
				return WebMLElementLabelProvider.INSTANCE.getImage(element);
			}
			return null;
		}

		public String getColumnText(final Object element, final int columnIndex) {
			if (columnIndex == 0) {
				return WebMLElementLabelProvider.INSTANCE.getText(element);
			}
			return Strings.emptyToNull(getProblemMessage(element));
		}

		abstract String getProblemMessage(final Object element);

		abstract int getProblemSeverity(final Object element);

	}

	/**
	 * A static tree computed once from the page keys in the constructor; inputChanged does not
	 * rebuild it.
	 */
	private static final class DetailsContentProvider implements
			ITreeContentProvider {

		public final Object root;

		/**
		 * Every element reached during the build has an entry, with an empty array for leaves, so
		 * getChildren succeeds for any element in the tree.
		 */
		private final Map<Object, Object[]> childrenMap;

		private final Map<Object, Object> parentMap;

		DetailsContentProvider(
				final Map<? extends IGenericPanelLike, PageValidation> pages2problem) {
			this.root = new Object();
			this.childrenMap = Maps.newHashMap();
			this.parentMap = Maps.newHashMap();
			final Collection<? extends IGenericPanelLike> pages = pages2problem
					.keySet();
			fillMaps(pages);
		}

		private void fillMaps(
				final Collection<? extends IGenericPanelLike> pages) {
			// Lists are used while accumulating so duplicates can be filtered, then converted to
			// arrays for the viewer.
			final Map<Object, List<Object>> map = Maps.newHashMap();
			for (final IGenericPanelLike page : pages) {
				fillMap(page, map, root);
			}
			for (final Map.Entry<Object, List<Object>> entry : map.entrySet()) {
				final Object parent = entry.getKey();
				final Object[] children = entry.getValue().toArray();
				childrenMap.put(parent, children);
				for (final Object child : children) {
					final Object oldParent = parentMap.get(child);
					// An element listed under two different parents fails here with
					// IllegalStateException.
					Preconditions
							.checkState(oldParent == null || oldParent == parent);
					parentMap.put(child, parent);
				}
			}
		}

		/**
		 * Registers the element with an empty child list, adds it to its parent's list, then
		 * repeats from the parent. Example: page P in area A in view S, whose parent is the web
		 * model, yields P→[], A→[P], S→[A], root→[S]. The walk stops at root, because root is not
		 * an IMFElement. An element with a null parent gets registered but is never attached.
		 */
		private static void fillMap(final IMFElement element,
				final Map<Object, List<Object>> map, final Object root) {
			if (element == null) {
				return;
			}

			List<Object> list = map.get(element);
			if (list == null) {
				list = Lists.newArrayList();
				map.put(element, list);
			}

			Object parent = element.getParentElement();
			if (parent == null) {
				return;
			}
			if (parent instanceof IWebModel) {
				parent = root;
			}

			list = map.get(parent);
			if (list == null) {
				list = Lists.newArrayList();
				map.put(parent, list);
			}
			// Pages that share an ancestor reach the same list more than once; this check keeps
			// each child once.
			if (!list.contains(element)) {
				list.add(element);
			}

			if (parent instanceof IMFElement) {
				fillMap((IMFElement) parent, map, root);
			}
		}

		public boolean hasChildren(final Object element) {
			final Object[] children = getChildren(element);
			if (children != null && children.length > 0) {
				return true;
			}
			return false;
		}

		public Object[] getElements(final Object inputElement) {
			return getChildren(inputElement);
		}

		public void dispose() {
		}

		public void inputChanged(final Viewer viewer, final Object oldInput,
				final Object newInput) {
		}

		/**
		 * An element that was never registered fails here with NullPointerException instead of
		 * getting an empty result.
		 */
		public Object[] getChildren(final Object parentElement) {
			final Object[] children = childrenMap.get(parentElement);
			Preconditions.checkNotNull(children);
			return children;
		}

		public Object getParent(final Object element) {
			// Returning null for root is what ends the upward walks in CheckStateListener.
			if (element == root) {
				return null;
			}
			final Object parent = parentMap.get(element);
			Preconditions.checkNotNull(parent);
			return parent;
		}

	}

}
