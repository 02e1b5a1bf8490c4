/*
 * Shows a list of elements in a table with buttons to add, edit, remove and reorder them, while
 * subclasses supply the elements from a launch configuration, the editing dialog and the column
 * text and images. doCreateControl must run once before any method touching the viewer. The
 * viewer's input list is the single piece of state: each change builds a new list and calls
 * setInput, whose overridden inputChanged tells the tab to update the launch configuration dialog.
 * Button enablement follows the selection through validateButtons and updateMoveButtons, and
 * isValid fails if any element is null or unavailable.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;
import com.cyderex.commons.eclipse.ui.viewers.StructuredViewerDNDManager;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;

/**
 * Provides an {@code AbstractTabPart} view and buttons to modify a {@code List} of
 * elements.
 * 
 */
abstract class EditingListPart<T extends EditingListPart.IElement> extends
	AbstractTabPart {

    /**
     * Button kinds in the order values() lists them; MOVE_UP_DOWN stands for the Up and Down pair
     * built by addMoveButtons and never enters editingButtons, so performButton rejects it.
     */
    enum ActionId {
	ADD("Add"), EDIT("Edit"), REMOVE("Remove"), MOVE_UP_DOWN(
		"Move up and down");

	public final String buttonText;

	ActionId(String buttonText) {
	    this.buttonText = buttonText;
	    Preconditions.checkArgument(!Strings.isNullOrEmpty(buttonText));
	}
    }

    /**
     * getId links an edited element to the one it replaces in performButton; an unavailable
     * element is dropped on edit and makes isValid fail.
     */
    interface IElement {
	String getId();

	boolean isAvailable();
    }

    /**
     * Holds only the buttons actually created, so lookups for actions absent from
     * getAvailableActionIds return null and each caller checks for that.
     */
    private final Map<ActionId, Button> editingButtons = Maps.newHashMap();

    /**
     * Assigned by doCreateControl and null before it.
     */
    private TableViewer viewer;
    private final String title;
    private final AbstractDeployTab tab;
    private final ILaunchAttributeProvider baseAttribute;

    /**
     * Combines the base attribute with the context given to setContext; getAttribute returns what
     * it derives.
     */
    private final LaunchAttributeProviderContextManager launchAttributeProviderContextManager;

    /**
     * Creates a new {@code EditingListPart}.
     */
    public EditingListPart(AbstractDeployTab tab, String title,
	    ILaunchAttributeProvider attr) {
	this.tab = tab;
	Preconditions.checkNotNull(this.tab);
	this.title = title;
	this.baseAttribute = attr;
	Preconditions.checkNotNull(baseAttribute);
	launchAttributeProviderContextManager = new LaunchAttributeProviderContextManager(
		baseAttribute);
    }

    @Override
    public final String toString() {
	return super.toString() + " title=" + title + " baseAttribute="
		+ baseAttribute;
    }

    final ILaunchAttributeProvider getBaseAttribute() {
	return baseAttribute;
    }

    final AbstractDeployTab getTab() {
	return tab;
    }

    final void setContext(ILaunchAttributeProviderContext newContext) {
	launchAttributeProviderContextManager.setContext(newContext);
    }

    final ILaunchAttributeProvider getAttribute() {
	return launchAttributeProviderContextManager.getAttribute();
    }

    /**
     * Creates the view part content.
     */
    @Override
    public final void doCreateControl(Composite parent, AbstractDeployTab tab) {
	// Builds the control once, for the tab given to the constructor; a second call or another tab
	// throws IllegalStateException.
	Preconditions.checkState(!isCreated(), "Already created.");
	Preconditions.checkState(tab == getTab(), "Invalid tab");

	Composite control;
	// Without a title the list sits in a plain two-column composite with zero margins, otherwise
	// in a titled Group; either way column one holds the table and column two the buttons.
	if (title == null) {
	    control = new Composite(parent, SWT.NONE);
	    GridLayout gridLayout = GridLayoutFactory.swtDefaults()
		    .numColumns(2).create();
	    gridLayout.marginHeight = 0;
	    gridLayout.marginWidth = 0;
	    control.setLayout(gridLayout);
	} else {
	    Group group = new Group(parent, SWT.NONE);
	    group.setText(title);
	    control = group;
	    GridLayoutFactory.swtDefaults().numColumns(2).applyTo(control);
	}
	GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
		.applyTo(control);
	Composite tablePanel = new Composite(control, SWT.NONE);
	tablePanel.setFont(tablePanel.getParent().getFont());
	GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
		.span(1, 1).applyTo(tablePanel);
	GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false)
		.spacing(0, 0).margins(0, 0).applyTo(tablePanel);
	viewer = new TableViewer(tablePanel, SWT.FULL_SELECTION | SWT.BORDER
		| SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI) {

	    @Override
	    protected void inputChanged(Object input, Object oldInput) {
		super.inputChanged(input, oldInput);
		// Every setInput, including the initial empty list, each edit, move and select, makes the
		// tab refresh the launch configuration dialog.
		getTab().updateLaunchConfigurationDialog();
	    }
	};

	Table table = viewer.getTable();
	GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
		.applyTo(table);
	configureTable(table);
	viewer.setLabelProvider(new TableLabelProvider());

	viewer.setContentProvider(new ArrayContentProvider());
	// Starting from an empty list keeps the List casts in getElements, performButton and
	// removeElements valid before select supplies data.
	viewer.setInput(Collections.<T> emptyList());
	viewer.addSelectionChangedListener(new ISelectionChangedListener() {
	    @Override
	    public void selectionChanged(SelectionChangedEvent event) {
		validateButtons();
	    }
	});

	viewer.addDoubleClickListener(new IDoubleClickListener() {

	    @Override
	    public void doubleClick(DoubleClickEvent event) {
		// Double-click edits only when an Edit button exists and is enabled, i.e. exactly one row
		// is selected; performButton would reject a disabled button.
		Button editBtn = editingButtons.get(ActionId.EDIT);
		if (editBtn != null && editBtn.isEnabled()) {
		    performButton(ActionId.EDIT);
		}
	    }
	});

	Composite controlPanel = new Composite(control, SWT.NULL);
	GridDataFactory gridDataFactory = GridDataFactory.fillDefaults().grab(
		false, true);
	int preferredButtonsWidth = getPreferredButtonsWidth();
	// A negative preferred width, the default, adds no width hint; otherwise the character count
	// goes through Dialogs.charsToPixels as a width hint for the button column.
	if (preferredButtonsWidth >= 0) {
	    gridDataFactory.hint(Dialogs.charsToPixels(table,
		    preferredButtonsWidth, 0));
	}
	gridDataFactory.applyTo(controlPanel);
	GridLayoutFactory.fillDefaults().spacing(-1, 2).applyTo(controlPanel);
	for (final ActionId actionId : getAvailableActionIds()) {
	    if (actionId == ActionId.MOVE_UP_DOWN) {
		// A spacer label separates the move buttons from buttons created before them; when
		// MOVE_UP_DOWN comes first no spacer is added.
		if (!this.editingButtons.isEmpty()) {
		    GridDataFactory.fillDefaults().grab(true, false)
			    .applyTo(new Label(controlPanel, SWT.NONE));
		}
		addMoveButtons(controlPanel);
	    } else {
		final Button btn = new Button(controlPanel, SWT.NONE);
		this.editingButtons.put(actionId, btn);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(btn);
		btn.setText(actionId.buttonText);
		btn.setToolTipText(btn.getText().trim());
		btn.addSelectionListener(new SelectionAdapter() {
		    @Override
		    public void widgetSelected(SelectionEvent e) {
			performButton(actionId);
		    }
		});
	    }
	}
	// With nothing selected yet, this leaves Add enabled and Edit and Remove disabled.
	validateButtons();
    }

    protected int getPreferredButtonsWidth() {
	return -1;
    }

    void configureTable(Table table) {
	// Do nothing by default
    }

    private void addMoveButtons(Composite controlPanel) {

	final Table table = viewer.getTable();
	final Button upButton = new Button(controlPanel, SWT.NONE);
	upButton.setText(" Up ");
	GridDataFactory.fillDefaults().grab(true, false).applyTo(upButton);
	// Both move buttons start disabled; only updateMoveButtons enables them once a selection
	// exists.
	upButton.setEnabled(false);
	final Button downButton = new Button(controlPanel, SWT.NONE);
	downButton.setText(" Down ");
	GridDataFactory.fillDefaults().grab(true, false).applyTo(downButton);
	downButton.setEnabled(false);

	StructuredViewerDNDManager.LoopFire.addListener(upButton, new StructuredViewerDNDManager.LoopFire() {
	    @Override
	    public void run() {
		List<T> elems = getElements();
		List<T> newElems = Lists.newArrayList(elems);
		Collection<T> selection = getSelection();
		int n = table.getItemCount();
		// Scans from the second row on, swapping each selected element with the one above, so a
		// selected block moves up one row in its own order. Example: [A,B,C] with B and C
		// selected: i=1 gives [B,A,C], i=2 gives [B,C,A].
		for (int i = 1; i < n; i++) {
		    T elem = newElems.get(i);
		    if (selection.contains(elem)) {
			T elem2 = newElems.get(i - 1);
			newElems.set(i - 1, elem);
			newElems.set(i, elem2);
		    }
		}
		viewer.setInput(newElems);
		// The selection may now touch the first or last row, so the move buttons are re-evaluated.
		updateMoveButtons(upButton, downButton, table);
	    }
	});
	StructuredViewerDNDManager.LoopFire.addListener(downButton, new StructuredViewerDNDManager.LoopFire() {
	    @Override
	    public void run() {
		List<T> elems = getElements();
		List<T> newElems = Lists.newArrayList(elems);
		Collection<T> selection = getSelection();
		int n = table.getItemCount();
		// Mirror of the Up loop, scanning from the second-to-last row toward the top and swapping
		// each selected element with the one below. Example: [A,B,C] with A and B selected: i=1
		// gives [A,C,B], i=2 gives [C,A,B].
		for (int i = 1; i < n; i++) {
		    T elem = newElems.get(n - i - 1);
		    if (selection.contains(elem)) {
			T elem2 = newElems.get(n - i);
			newElems.set(n - i, elem);
			newElems.set(n - i - 1, elem2);
		    }
		}
		viewer.setInput(newElems);
		updateMoveButtons(upButton, downButton, table);
	    }
	});
	// Rows can also be reordered by drag and drop; after a drop the move buttons are re-evaluated
	// as after a button move.
	StructuredViewerDNDManager.addDNDListener(viewer,
		DND.DROP_MOVE,
		new StructuredViewerDNDManager.DefaultListener<T>() {
		    @Override
		    public void drop(Widget targetWidget, ISelection selection,
			    StructuredViewer viewer) {
			super.drop(targetWidget, selection, viewer);
			updateMoveButtons(upButton, downButton, table);
		    }
		});
	viewer.addSelectionChangedListener(new ISelectionChangedListener() {
	    @Override
	    public void selectionChanged(SelectionChangedEvent event) {
		updateMoveButtons(upButton, downButton, table);
	    }
	});
    }

    /**
     * Subclasses may return a subset or another order; the array order is the button order and
     * decides whether the move buttons get a spacer.
     */
    ActionId[] getAvailableActionIds() {
	return ActionId.values();
    }

    protected final void performButton(ActionId actionId) {
	try {
	    final Button btn = this.editingButtons.get(actionId);
	    // Requires a created, enabled button for the action, so MOVE_UP_DOWN or a disabled action
	    // throws.
	    Preconditions.checkNotNull(btn);
	    Preconditions.checkArgument(btn.isEnabled());
	    // Remove needs no dialog and removes every selected element.
	    if (actionId == ActionId.REMOVE) {
		removeElements(getSelection());
		return;
	    }
	    Shell shell = Workbenches.getActiveShell();
	    T newElement = null;
	    // Add opens the editor with null; Edit passes the selected element, which the enabled Edit
	    // button guarantees is the only one. A null result leaves the list unchanged.
	    if (actionId == ActionId.ADD) {
		newElement = editElement(shell, null);
	    } else if (actionId == ActionId.EDIT) {
		newElement = editElement(shell, getSelection().iterator().next());
	    }
	    if (newElement == null) {
		return;
	    }
	    // Rebuilds the list: an element with the same id is replaced in place, or dropped if the
	    // edited one is unavailable; with no id match the new element is appended. Example: [a, b]
	    // with b edited to b' gives [a, b']; an unavailable b' gives [a]; a new id c gives [a, b,
	    // c].
	    List<T> newInput = Lists.newArrayList();
	    boolean found = false;
	    for (Object obj : (List<?>) viewer.getInput()) {
		T elem = (T) obj;
		if (Objects.equal(elem.getId(), newElement.getId())) {
		    found = true;
		    if (newElement.isAvailable()) {
			elem = newElement;
		    } else {
			elem = null;
		    }
		}
		if (elem != null) {
		    newInput.add(elem);
		}
	    }
	    if (!found) {
		newInput.add(newElement);
	    }
	    viewer.setInput(newInput);
	} finally {
	    // Runs on every exit, including the early returns and a failed precondition.
	    viewer.refresh();
	}
    }

    /**
     * element is null when adding; returning null means nothing changed.
     */
    abstract T editElement(Shell shell, T element);

    private void removeElements(List<T> selection) {

	// Copies first because the input may be the unmodifiable list set by select; removeAll drops
	// every equal occurrence of each selected element.
	List<?> newInput = Lists.newArrayList((List<?>) viewer.getInput());
	newInput.removeAll(selection);
	viewer.setInput(newInput);
    }

    /**
     * Add is always enabled once created, Edit needs exactly one selected row, Remove at least
     * one.
     */
    private void validateButtons() {
	Button addBtn = this.editingButtons.get(ActionId.ADD);
	if (addBtn != null) {
	    addBtn.setEnabled(true);
	}
	List<T> selection = getSelection();
	Button editBtn = this.editingButtons.get(ActionId.EDIT);
	if (editBtn != null) {
	    editBtn.setEnabled(selection.size() == 1);
	}
	Button removeBtn = this.editingButtons.get(ActionId.REMOVE);
	if (removeBtn != null) {
	    removeBtn.setEnabled(!selection.isEmpty());
	}
    }

    private void updateMoveButtons(Button upButton, Button downButton,
	    Table table) {
	IStructuredSelection selection = (IStructuredSelection) viewer
		.getSelection();
	// Up is disabled when the first row is selected and Down when the last is, since those rows
	// cannot move further; with no selection both are off. Example: rows [A,B,C] with A and C
	// selected disable both.
	if (selection.size() > 0) {
	    upButton.setEnabled(!selection.toList().contains(
		    viewer.getElementAt(0)));
	    downButton.setEnabled(!selection.toList().contains(
		    viewer.getElementAt(table.getItemCount() - 1)));
	} else {
	    upButton.setEnabled(false);
	    downButton.setEnabled(false);
	}
    }

    final List<T> getElements() {
	// Returns a copy, so callers can modify the result without touching the viewer's input.
	return Lists.newArrayList((List<T>) viewer.getInput());
    }

    final List<T> getSelection() {
	return Lists.newArrayList(getSelectedObjects(viewer));
    }

    @Override
    final boolean isValid() {
	// An empty list is valid; a single null or unavailable element makes the whole part invalid.
	for (T element : getElements()) {
	    if (element == null || !element.isAvailable()) {
		return false;
	    }
	}
	return true;
    }

    @Override
    final void select(ILaunchConfiguration configuration) throws CoreException {
	// A null result from the subclass shows an empty table; otherwise the list is wrapped
	// read-only, and later edits work on copies.
	List<T> elements = getElements(configuration);
	if (elements == null) {
	    elements = Collections.emptyList();
	} else {
	    elements = Collections.unmodifiableList(elements);
	}
	viewer.setInput(elements);
    }

    /**
     * May return null, which select treats as no elements.
     */
    abstract List<T> getElements(ILaunchConfiguration configuration)
	    throws CoreException;

    abstract String getColumnText(T element, int columnIndex);

    abstract Image getColumnImage(T element, int columnIndex);

    /**
     * Adapts the untyped JFace callbacks to the typed abstract column methods, casting each
     * element to T unchecked.
     */
    private final class TableLabelProvider extends LabelProvider implements
	    ITableLabelProvider {
	@SuppressWarnings("unchecked")
	@Override
	public String getColumnText(Object element, int columnIndex) {
	    T elem = (T) element;
	    return EditingListPart.this.getColumnText(elem, columnIndex);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Image getColumnImage(Object element, int columnIndex) {
	    T elem = (T) element;
	    return EditingListPart.this.getColumnImage(elem, columnIndex);
	}
    }
}
