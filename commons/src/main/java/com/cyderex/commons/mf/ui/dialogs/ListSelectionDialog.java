/*
 * Lets the user pick elements from a flat table or, when a tree content provider is given, from a
 * tree. Setters only store options, and createDialogArea builds the viewer from them, so they are
 * called before open. Any button other than Cancel copies the active viewer's selection into the
 * result, sets the return code to that button's id and closes. Double-click, when enabled, acts
 * like the default button. A caller with custom buttons tells which one was pressed from open()'s
 * return value.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * Chooses elements of a list, shown in a table of one or more columns; a click on a column
 * header sorts by that column's comparator. Extra buttons (id, label) may replace OK.
 */
public class ListSelectionDialog extends SelectionStatusDialog {

	private final List<?> elements;

	private final boolean singleSelection;

	private final boolean enableDoubleClick;

	/**
	 * Pairs of button id and label. When null or empty, the standard buttons are used instead.
	 */
	private final Pair<Integer, String>[] buttons;

	/**
	 * The id of the default button, which double-click also presses; -1 falls back to OK.
	 */
	private final int defaultButton;

	private IBaseLabelProvider labelProvider = new LabelProvider();

	private String title;

	private String description;

	private String helpContextId;

	/**
	 * Never null: both setters turn null into an empty list.
	 */
	private List<?> initialSelections = new ArrayList<Object>();

	private Object[] result;

	private String[] columnHeaders;

	private int columnCount = 1;

	private ViewerComparator[] comparators;

	private TableViewer viewer;

	private final ITreeContentProvider treeContentProvider;

	private TreeViewer treeViewer;

	/**
	 * A value of -1 means no minimum; see the size hints in createDialogArea.
	 */
	private int minWidth = -1;

	private int minHeight = -1;

	public ListSelectionDialog(Shell parent, List<?> elements, boolean singleSelection) {
		// Double-click is enabled exactly when single selection is.
		this(parent, elements, singleSelection, singleSelection, null, -1);
	}

	/**
	 * The elements as the roots of a tree whose children the provider gives (its getChildren and
	 * hasChildren are used); any node may be chosen.
	 */
	public ListSelectionDialog(Shell parent, List<?> elements, boolean singleSelection, ITreeContentProvider treeContentProvider) {
		this(parent, elements, singleSelection, singleSelection, null, -1, treeContentProvider);
	}

	public ListSelectionDialog(Shell parent, List<?> elements, boolean singleSelection, boolean enableDoubleClick,
			Pair<Integer, String>[] buttons, int defaultButton) {
		// Table mode, because no tree content provider is given.
		this(parent, elements, singleSelection, enableDoubleClick, buttons, defaultButton, null);
	}

	private ListSelectionDialog(Shell parent, List<?> elements, boolean singleSelection, boolean enableDoubleClick,
			Pair<Integer, String>[] buttons, int defaultButton, ITreeContentProvider treeContentProvider) {
		super(parent);
		this.treeContentProvider = treeContentProvider;
		this.elements = elements;
		this.singleSelection = singleSelection;
		this.enableDoubleClick = enableDoubleClick;
		this.buttons = buttons;
		this.defaultButton = defaultButton;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	public void setLabelProvider(IBaseLabelProvider labelProvider) {
		this.labelProvider = labelProvider;
	}

	public IBaseLabelProvider getLabelProvider() {
		return labelProvider;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
		// Before the shell exists the title is only stored; configureShell and createDialogArea
		// apply it.
		if (getShell() != null) {
			super.setTitle(title);
		}
	}

	public void setDescription(String description) {
		this.description = description;
		// Before open only the field is set, and createDialogArea shows it.
		if (getShell() != null) {
			setMessage(description);
		}
	}

	public void setHelpContextId(String helpContextId) {
		this.helpContextId = helpContextId;
	}

	public void setMinimumPageSize(int width, int height) {
		this.minWidth = width;
		this.minHeight = height;
	}

	public void setInitialSelections(Object[] selections) {
		// Arrays.asList gives a fixed-size view backed by the caller's array.
		this.initialSelections = selections == null ? new ArrayList<Object>() : Arrays.asList(selections);
	}

	public void setInitialSelections(List<?> selections) {
		this.initialSelections = selections == null ? new ArrayList<Object>() : selections;
	}

	public void setColumnHeaders(String[] headers) {
		this.columnHeaders = headers;
	}

	public void setColumnCount(int count) {
		// Counts below 1 become 1.
		this.columnCount = Math.max(1, count);
	}

	public void setComparators(ViewerComparator[] comparators) {
		this.comparators = comparators;
	}

	protected List<?> getElements() {
		return elements;
	}

	protected TableViewer getTableViewer() {
		return viewer;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null) {
			shell.setText(title);
		}
		if (helpContextId != null) {
			PlatformUI.getWorkbench().getHelpSystem().setHelp(shell, helpContextId);
		}
	}

	/** The style of the table. */
	protected int computeTableStyle() {
		// Used by both the table and the tree, so the tree follows the same single or multi
		// selection.
		return SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | (singleSelection ? SWT.SINGLE : SWT.MULTI);
	}

	/** Creates the viewer of the elements. */
	protected TableViewer createViewer(Composite parent) {
		return new TableViewer(parent, computeTableStyle());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		if (title != null) {
			super.setTitle(title);
		}
		if (description != null) {
			setMessage(description);
			// The message is set before createMessageArea, so its label shows the description.
			createMessageArea(area);
		}
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Width is 60 characters in pixels, or minWidth when larger; -1 leaves the character
		// width.
		data.widthHint = Math.max(convertWidthInCharsToPixels(getWidthChars()), minWidth);
		// Height is 15 rows, or half of minHeight when that is larger. For example, minHeight 800
		// gives 400 if 15 rows are shorter; -1 or 0 leaves the rows value.
		data.heightHint = Math.max(convertHeightInCharsToPixels(15), minHeight > 0 ? minHeight / 2 : -1);
		// Tree mode returns early: columns, headers and header-click sorting apply only to the
		// table, and the table viewer stays null.
		if (treeContentProvider != null) {
			createTree(area, data);
			return area;
		}
		viewer = createViewer(area);
		viewer.getTable().setLayoutData(data);
		// Columns are made only when headers or several columns are asked for. The header row is
		// shown only when headers were given.
		if (columnHeaders != null || columnCount > 1) {
			viewer.getTable().setHeaderVisible(columnHeaders != null);
			for (int i = 0; i < columnCount; i++) {
				final int index = i;
				TableViewerColumn column = new TableViewerColumn(viewer, SWT.LEFT);
				TableColumn tc = column.getColumn();
				// Missing headers leave the column title blank.
				tc.setText(columnHeaders != null && i < columnHeaders.length ? columnHeaders[i] : "");
				// The width is split evenly by integer division, so a 600-pixel hint over 3
				// columns gives 200 each.
				tc.setWidth(data.widthHint / columnCount);
				// A header click switches to the comparator of that index, if there is one, and
				// always marks the column ascending.
				tc.addListener(SWT.Selection, e -> {
					if (comparators != null && index < comparators.length) {
						viewer.setComparator(comparators[index]);
						viewer.getTable().setSortColumn(tc);
						viewer.getTable().setSortDirection(SWT.UP);
					}
				});
			}
		}
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(labelProvider);
		// The first comparator sorts the initial view, but no sort column is marked.
		if (comparators != null && comparators.length > 0) {
			viewer.setComparator(comparators[0]);
		}
		viewer.setInput(elements);
		// Passing true scrolls the table so the initial selection is visible.
		viewer.setSelection(new StructuredSelection(initialSelections), true);
		if (enableDoubleClick) {
			// Double-click on an empty selection does nothing.
			viewer.addDoubleClickListener(e -> {
				if (!viewer.getSelection().isEmpty()) {
					buttonPressed(defaultButton >= 0 ? defaultButton : IDialogConstants.OK_ID);
				}
			});
		}
		return area;
	}

	private void createTree(Composite area, GridData data) {
		treeViewer = new TreeViewer(area, computeTableStyle());
		treeViewer.getTree().setLayoutData(data);
		treeViewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object inputElement) {
				// The roots are the elements list itself, whatever input object is passed.
				return elements.toArray();
			}

			@Override
			public Object[] getChildren(Object parentElement) {
				Object[] children = treeContentProvider.getChildren(parentElement);
				// A null from the provider becomes an empty array, so the viewer always gets an
				// array.
				return children != null ? children : new Object[0];
			}

			@Override
			public Object getParent(Object element) {
				return treeContentProvider.getParent(element);
			}

			@Override
			public boolean hasChildren(Object element) {
				return treeContentProvider.hasChildren(element);
			}
		});
		treeViewer.setLabelProvider(labelProvider);
		if (comparators != null && comparators.length > 0) {
			treeViewer.setComparator(comparators[0]);
		}
		treeViewer.setInput(elements);
		treeViewer.setSelection(new StructuredSelection(initialSelections), true);
		if (enableDoubleClick) {
			treeViewer.addDoubleClickListener(e -> {
				if (!treeViewer.getSelection().isEmpty()) {
					buttonPressed(defaultButton >= 0 ? defaultButton : IDialogConstants.OK_ID);
				}
			});
		}
	}

	/** The tree of a dialog made with a tree content provider (null otherwise). */
	protected TreeViewer getTreeViewer() {
		return treeViewer;
	}

	/**
	 * Subclasses override this to widen or narrow the default width hint.
	 */
	protected int getWidthChars() {
		return 60;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		if (buttons == null || buttons.length == 0) {
			super.createButtonsForButtonBar(parent);
			return;
		}
		for (Pair<Integer, String> b : buttons) {
			// The pair whose id equals defaultButton becomes the default button, and Cancel is
			// always appended.
			createButton(parent, b.first, b.second, b.first == defaultButton);
		}
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// OK and every custom button take the selection, set the return code to their own id and
		// close. Only Cancel goes to the superclass.
		if (buttonId != IDialogConstants.CANCEL_ID) {
			computeResult();
			setReturnCode(buttonId);
			close();
			return;
		}
		super.buttonPressed(buttonId);
	}

	/** The elements chosen when the dialog closes. */
	@Override
	protected void computeResult() {
		// The tree is read when it exists, otherwise the table.
		StructuredViewer active = treeViewer != null ? treeViewer : viewer;
		result = ((IStructuredSelection) active.getSelection()).toArray();
	}

	public Object[] getResult() {
		return result;
	}

	public Object getFirstResult() {
		// Null when there is no result yet or nothing was selected.
		return result == null || result.length == 0 ? null : result[0];
	}
}
