/*
 * Edits a list of child rows in a table inside a title-area dialog and hands back the final order
 * on OK. createDialogArea builds everything: it takes the columns from createProperties and a
 * fresh row list from the helper, then makes one table column and an optional cell editor per
 * property, and stores the dialog on the table. Add, Remove, Up and Down change the rows list,
 * pass the helper copies of the old and new lists, then refresh the table and the button states.
 * Cell edits go through RowCellModifier to the abstract canModify, getValueToModify and modify;
 * the nested cell editors are ready-made editors a subclass can return from createCellEditor.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand.EditChildInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog editing the children of an element as the rows of a table: each row is an
 * {@link EditChildInfo} given by the {@link Helper}, each column a {@link Property} with its cell
 * editor. Rows can be added ({@link #createAddButtons}, {@link #addRow}), removed
 * ({@link #canBeRemoved}) and moved. On OK {@link #getResult()} gives the rows in order.
 */
public abstract class AbstractMultiEditDialog<H extends AbstractMultiEditDialog.Helper> extends TitleAreaDialog {

	/** Data key of the table holding its dialog (the cell editors find their dialog through it). */
	public static final String DIALOG_DATA_KEY = AbstractMultiEditDialog.class.getName();

	/** Gives the rows of the dialog and creates new ones. */
	public interface Helper {
		/** The element (or info) edited. */
		Object getElement();

		/** The rows to edit, a new list. */
		List<? extends EditChildInfo> createEditChildInfoList();

		/** A new row from the creation data given to addRow (null: none). */
		EditChildInfo createNewEditChildInfo(Object data);

		/** Called when the rows changed (added, removed, moved). */
		@SuppressWarnings("rawtypes")
		void inputChanged(List oldInput, List newInput);
	}

	/** A column: id, index, title (null: icon-only), width in characters, editable, resizable. */
	public static final class Property {
		public final String id;
		public final int index;
		public final String title;
		/**
		 * Width in average characters; createDialogArea converts it to pixels, raising values
		 * below 1 to 1.
		 */
		public final int width;
		public final boolean isEditable;
		public final boolean resizable;

		public Property(String id, int index, String title, int width, boolean isEditable, boolean resizable) {
			this.id = id;
			this.index = index;
			this.title = title;
			this.width = width;
			this.isEditable = isEditable;
			this.resizable = resizable;
		}

		@Override
		public String toString() {
			return id;
		}
	}

	/** The items of a combo cell editor for a row, and whether the combo is enabled. */
	public static final class ItemsInfo {
		public final String[] items;
		public final boolean enabled;

		public ItemsInfo(String[] items, boolean enabled) {
			// A null item array becomes an empty one, so the combo can set the items without a
			// check.
			this.items = items != null ? items : new String[0];
			this.enabled = enabled;
		}
	}

	private final H editHelper;
	private final String title;
	private final String message;
	private final String helpContextId;
	private final String commentHelpContextId;
	private final String elementLabel;
	/**
	 * The live rows, which are also the viewer's input, so each change to this list shows after
	 * refresh.
	 */
	private final List<EditChildInfo> rows = new ArrayList<EditChildInfo>();
	/**
	 * Set in createDialogArea and null before then, which getProperties turns into an empty list.
	 */
	private List<Property> properties;
	private TableViewer tableViewer;
	private Button removeButton;
	private Button upButton;
	private Button downButton;
	/**
	 * The rows copied at OK; null otherwise.
	 */
	private Object[] result;

	protected AbstractMultiEditDialog(Shell parentShell, H editHelper, String title, String message, String helpContextId, String commentHelpContextId,
			String elementLabel) {
		super(parentShell);
		this.editHelper = editHelper;
		this.title = title;
		this.message = message;
		this.helpContextId = helpContextId;
		this.commentHelpContextId = commentHelpContextId;
		// A null label falls back to "element".
		this.elementLabel = elementLabel != null ? elementLabel : "element";
		// Adds resize and maximize to the shell style, matching isResizable.
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
	}

	// ---- to implement

	protected abstract List<Property> createProperties();

	/**
	 * Called once per editable column while the dialog area is built; a null result leaves that
	 * column with no editor.
	 */
	protected abstract CellEditor createCellEditor(TableViewer tableViewer, Property property);

	/**
	 * Asked by the cell modifier for editable columns, and by addRow for the first editable column
	 * of a new row.
	 */
	public abstract boolean canModify(EditChildInfo editChildInfo, Property property);

	public abstract Object getValueToModify(EditChildInfo editChildInfo, Property property);

	/** Sets the value; false when the property is not the dialog's. */
	public abstract boolean modify(EditChildInfo editChildInfo, Property property, Object value);

	/**
	 * A null text shows as an empty cell.
	 */
	public abstract String getColumnText(EditChildInfo editChildInfo, Property property);

	public abstract Image getColumnImage(EditChildInfo editChildInfo, Property property);

	// ---- to override

	public Font getFont(EditChildInfo editChildInfo, Property property) {
		return null;
	}

	public Color getForegroundColor(EditChildInfo editChildInfo, Property property) {
		return null;
	}

	public Color getBackgroundColor(EditChildInfo editChildInfo, Property property) {
		return null;
	}

	/** The column edited first when a row is added. */
	protected int getFirstEditableColumn() {
		// An index into the property list; a value out of range, or one that canModify refuses for
		// the new row, leaves the new row unedited.
		return 0;
	}

	protected int getVisibleRowsCount() {
		// Sets the table's preferred height to this many item heights plus the header.
		return 10;
	}

	protected boolean useMovingButtons() {
		// False leaves out the Up and Down buttons; updateButtons then skips them because they
		// stay null.
		return true;
	}

	protected boolean canBeRemoved(EditChildInfo editChildInfo) {
		// Checked for each selected row, both to enable Remove and again when Remove is pressed.
		return editChildInfo != null;
	}

	/** The tool tip of a cell: its text (null: none). */
	protected String computeToolTipText(TableItem item, TableColumn tableColumn, int columnIndex) {
		// Column texts come from the label provider, so by default the tip repeats what the cell
		// shows; an empty text gives no tip.
		String text = item.getText(columnIndex);
		return text == null || text.isEmpty() ? null : text;
	}

	/** The add buttons (default: one "Add" adding a row without creation data). */
	protected List<Button> createAddButtons(Composite buttonsBar) {
		List<Button> buttons = new ArrayList<Button>();
		Button button = createBarButton(buttonsBar, "&Add");
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Appended at the end, with no creation data.
				addRow(false, null);
			}
		});
		buttons.add(button);
		return buttons;
	}

	// ---- API

	public final H getEditHelper() {
		return editHelper;
	}

	public final String getElementLabel() {
		return elementLabel;
	}

	public final String getCommentHelpContextId() {
		return commentHelpContextId;
	}

	public final TableViewer getTableViewer() {
		return tableViewer;
	}

	public final List<Property> getProperties() {
		// A read-only view, so callers can't change the columns behind the viewer.
		return properties != null ? Collections.unmodifiableList(properties) : Collections.<Property>emptyList();
	}

	/** The rows at OK, in order (null before OK or after cancel). */
	public Object[] getResult() {
		return result;
	}

	/** The single selected row of the viewer (null when none or several are selected). */
	public static EditChildInfo getSingleEditChildInfo(StructuredViewer viewer) {
		if (viewer == null) {
			return null;
		}
		IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
		// A selection of several rows, or of an object that is not a row, counts as none.
		if (sel.size() != 1 || !(sel.getFirstElement() instanceof EditChildInfo)) {
			return null;
		}
		return (EditChildInfo) sel.getFirstElement();
	}

	/** The column index of the cell editor (-1: not one of this dialog's). */
	public int getIndexFor(CellEditor cellEditor) {
		if (tableViewer == null || cellEditor == null) {
			return -1;
		}
		CellEditor[] editors = tableViewer.getCellEditors();
		// Compares by identity against the viewer's editor array, whose positions are the column
		// indexes; a null entry for a non-editable column never matches a non-null editor.
		for (int i = 0; editors != null && i < editors.length; i++) {
			if (editors[i] == cellEditor) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Adds the row the helper creates from the data, after the selected row when afterSelection
	 * (otherwise at the end), selects it and edits its first editable column.
	 */
	protected void addRow(boolean afterSelection, Object data) {
		EditChildInfo info = editHelper.createNewEditChildInfo(data);
		// A null row from the helper stops the add with nothing changed.
		if (info == null) {
			return;
		}
		// Copy of the rows before the change, handed to the helper along with a copy of the new
		// list.
		List<EditChildInfo> old = new ArrayList<EditChildInfo>(rows);
		int index = rows.size();
		if (afterSelection) {
			EditChildInfo selected = getSingleEditChildInfo(tableViewer);
			if (selected != null) {
				// Inserts just below the selected row: with rows A, B, C and B selected, the index
				// is 2 and the new row goes between B and C. With no single selection it goes at
				// the end.
				index = rows.indexOf(selected) + 1;
			}
		}
		rows.add(index, info);
		editHelper.inputChanged(old, new ArrayList<EditChildInfo>(rows));
		// The refresh comes before selecting, so the viewer has an item for the new row.
		refresh();
		tableViewer.setSelection(new StructuredSelection(info), true);
		int column = getFirstEditableColumn();
		// editElement opens the column's cell editor from code, an activation that the strategy in
		// createDialogArea accepts.
		if (column >= 0 && column < properties.size() && canModify(info, properties.get(column))) {
			tableViewer.editElement(info, column);
		}
	}

	/** Refreshes the table and the buttons. */
	public void refresh() {
		// Once the table is disposed the refresh is skipped, but the buttons are still updated.
		if (tableViewer != null && !tableViewer.getControl().isDisposed()) {
			tableViewer.refresh();
		}
		updateButtons();
	}

	private Property getProperty(String id) {
		for (Property p : properties) {
			// Linear search by id; the first property with that id wins.
			if (p.id.equals(id)) {
				return p;
			}
		}
		return null;
	}

	// ---- dialog

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		if (title != null) {
			newShell.setText(title);
		}
		// Help is attached only while the workbench is running.
		if (helpContextId != null && PlatformUI.isWorkbenchRunning()) {
			PlatformUI.getWorkbench().getHelpSystem().setHelp(newShell, helpContextId);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		if (title != null) {
			setTitle(title);
		}
		if (message != null) {
			setMessage(message);
		}
		Composite composite = new Composite(area, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Properties and rows are read afresh each time the area is built; rows is final, so it is
		// cleared and refilled in place.
		properties = new ArrayList<Property>(createProperties());
		rows.clear();
		rows.addAll(editHelper.createEditChildInfoList());

		Table table = new Table(composite, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		// Lets getDialog find this dialog from the table, for example from a cell editor.
		table.setData(DIALOG_DATA_KEY, this);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		tableViewer = new TableViewer(table);
		String[] columnProperties = new String[properties.size()];
		int totalWidth = 0;
		for (int i = 0; i < properties.size(); i++) {
			Property p = properties.get(i);
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(p.title != null ? p.title : "");
			// Converts characters to pixels and adds a few pixels of padding; a property width of
			// 0 counts as one character.
			int width = convertWidthInCharsToPixels(Math.max(p.width, 1)) + 4;
			column.setWidth(width);
			column.setResizable(p.resizable);
			totalWidth += width;
			// These ids, set as column properties, are what the cell modifier receives as
			// propertyId.
			columnProperties[i] = p.id;
		}
		tableViewer.setColumnProperties(columnProperties);
		tableViewer.setContentProvider(ArrayContentProvider.getInstance());
		tableViewer.setLabelProvider(new RowLabelProvider());
		CellEditor[] editors = new CellEditor[properties.size()];
		for (int i = 0; i < properties.size(); i++) {
			// Non-editable columns get a null editor, so they can't be edited whatever canModify
			// returns.
			editors[i] = properties.get(i).isEditable ? createCellEditor(tableViewer, properties.get(i)) : null;
		}
		tableViewer.setCellEditors(editors);
		tableViewer.setCellModifier(new RowCellModifier());
		TableViewerEditor.create(tableViewer, new ColumnViewerEditorActivationStrategy(tableViewer) {
			@Override
			protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
				// Editing starts on a mouse click, from code, on Tab traversal, or on F2; other
				// keys do not start it.
				return event.eventType == ColumnViewerEditorActivationEvent.MOUSE_CLICK_SELECTION
						|| event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC
						|| event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL
						|| (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && event.keyCode == SWT.F2);
			}
		}, ColumnViewerEditor.TABBING_HORIZONTAL | ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR | ColumnViewerEditor.KEYBOARD_ACTIVATION);
		tableViewer.setInput(rows);
		table.addListener(SWT.MouseHover, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Finds the row under the pointer, then the column whose cell bounds contain it;
				// outside any cell the tool tip is cleared.
				TableItem item = table.getItem(new Point(event.x, event.y));
				String tip = null;
				if (item != null) {
					for (int i = 0; i < table.getColumnCount(); i++) {
						if (item.getBounds(i).contains(event.x, event.y)) {
							tip = computeToolTipText(item, table.getColumn(i), i);
							break;
						}
					}
				}
				table.setToolTipText(tip);
			}
		});
		GridData gd = new GridData(GridData.FILL_BOTH);
		// The width fits all columns at their set widths plus a small margin; the height fits
		// getVisibleRowsCount rows plus the header.
		gd.widthHint = totalWidth + 8;
		gd.heightHint = table.getItemHeight() * getVisibleRowsCount() + table.getHeaderHeight();
		table.setLayoutData(gd);
		// Selection changes keep Remove, Up and Down in step.
		tableViewer.addSelectionChangedListener(e -> updateButtons());

		Composite buttonsBar = new Composite(composite, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		buttonsBar.setLayout(layout);
		buttonsBar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		for (Button b : createAddButtons(buttonsBar)) {
			// Add buttons stay enabled whatever the selection.
			b.setEnabled(true);
		}
		removeButton = createBarButton(buttonsBar, "&Remove");
		removeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeSelected();
			}
		});
		if (useMovingButtons()) {
			upButton = createBarButton(buttonsBar, "&Up");
			upButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					moveSelected(-1);
				}
			});
			downButton = createBarButton(buttonsBar, "&Down");
			downButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					moveSelected(1);
				}
			});
		}
		// Sets the first button states before anything is selected.
		updateButtons();
		return area;
	}

	/** A push button of the buttons bar, filling its width. */
	protected Button createBarButton(Composite buttonsBar, String label) {
		Button button = new Button(buttonsBar, SWT.PUSH);
		button.setText(label);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.verticalAlignment = SWT.BEGINNING;
		// At least the standard dialog button width, and wider when the label needs it.
		data.widthHint = Math.max(convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH), button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
		button.setLayoutData(data);
		return button;
	}

	private List<EditChildInfo> getSelectedRows() {
		List<EditChildInfo> list = new ArrayList<EditChildInfo>();
		if (tableViewer != null) {
			// Objects in the selection that are not rows are dropped.
			for (Object o : ((IStructuredSelection) tableViewer.getSelection()).toList()) {
				if (o instanceof EditChildInfo) {
					list.add((EditChildInfo) o);
				}
			}
		}
		return list;
	}

	private void removeSelected() {
		List<EditChildInfo> selected = getSelectedRows();
		if (selected.isEmpty()) {
			return;
		}
		List<EditChildInfo> old = new ArrayList<EditChildInfo>(rows);
		// Index of the first selected row, used afterwards to put the selection back near where
		// the removed rows were.
		int firstIndex = rows.indexOf(selected.get(0));
		for (EditChildInfo info : selected) {
			// Rows that canBeRemoved refuses stay in the list; the helper is told of the change
			// even if no row was removed.
			if (canBeRemoved(info)) {
				rows.remove(info);
			}
		}
		editHelper.inputChanged(old, new ArrayList<EditChildInfo>(rows));
		refresh();
		if (!rows.isEmpty()) {
			// Clamps to the last row. Removing the last two of five rows, with the fourth selected
			// first, gives firstIndex 3; with 3 rows left, the selection goes to index 2.
			tableViewer.setSelection(new StructuredSelection(rows.get(Math.max(0, Math.min(firstIndex, rows.size() - 1)))));
		}
	}

	private void moveSelected(int delta) {
		EditChildInfo info = getSingleEditChildInfo(tableViewer);
		if (info == null) {
			return;
		}
		int index = rows.indexOf(info);
		int newIndex = index + delta;
		// Moves only when the row is in the list and the target index stays inside it; Down on the
		// last row does nothing.
		if (index < 0 || newIndex < 0 || newIndex >= rows.size()) {
			return;
		}
		List<EditChildInfo> old = new ArrayList<EditChildInfo>(rows);
		// Removing the row and inserting it at the shifted index swaps it with its neighbour.
		rows.remove(index);
		rows.add(newIndex, info);
		editHelper.inputChanged(old, new ArrayList<EditChildInfo>(rows));
		refresh();
		tableViewer.setSelection(new StructuredSelection(info), true);
	}

	private void updateButtons() {
		List<EditChildInfo> selected = getSelectedRows();
		if (removeButton != null && !removeButton.isDisposed()) {
			// Remove is enabled only when every selected row can be removed, and never for an
			// empty selection.
			boolean removable = !selected.isEmpty();
			for (EditChildInfo info : selected) {
				removable &= canBeRemoved(info);
			}
			removeButton.setEnabled(removable);
		}
		EditChildInfo single = selected.size() == 1 ? selected.get(0) : null;
		int index = single != null ? rows.indexOf(single) : -1;
		if (upButton != null && !upButton.isDisposed()) {
			// Up needs a single row that is not the first; Down needs a single row that is not the
			// last.
			upButton.setEnabled(index > 0);
		}
		if (downButton != null && !downButton.isDisposed()) {
			downButton.setEnabled(index >= 0 && index < rows.size() - 1);
		}
	}

	@Override
	protected void okPressed() {
		// Applies a cell edit that is still open, so the typed value reaches the rows before they
		// are copied.
		if (tableViewer != null && tableViewer.isCellEditorActive()) {
			tableViewer.applyEditorValue();
		}
		// A new array in the rows' current order, unaffected by later changes to the list.
		result = rows.toArray();
		super.okPressed();
	}

	@Override
	protected void cancelPressed() {
		result = null;
		super.cancelPressed();
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	private final class RowLabelProvider extends LabelProvider implements ITableLabelProvider, ITableFontProvider, ITableColorProvider {
		private Property property(int columnIndex) {
			// Guards against column indexes beyond the properties; such columns get no text,
			// image, font or colour.
			return columnIndex >= 0 && columnIndex < properties.size() ? properties.get(columnIndex) : null;
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			Property p = property(columnIndex);
			return p != null && element instanceof EditChildInfo ? AbstractMultiEditDialog.this.getColumnImage((EditChildInfo) element, p) : null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			Property p = property(columnIndex);
			String text = p != null && element instanceof EditChildInfo ? AbstractMultiEditDialog.this.getColumnText((EditChildInfo) element, p) : null;
			// A null text shows as an empty cell.
			return text != null ? text : "";
		}

		@Override
		public Font getFont(Object element, int columnIndex) {
			Property p = property(columnIndex);
			return p != null && element instanceof EditChildInfo ? AbstractMultiEditDialog.this.getFont((EditChildInfo) element, p) : null;
		}

		@Override
		public Color getForeground(Object element, int columnIndex) {
			Property p = property(columnIndex);
			return p != null && element instanceof EditChildInfo ? getForegroundColor((EditChildInfo) element, p) : null;
		}

		@Override
		public Color getBackground(Object element, int columnIndex) {
			Property p = property(columnIndex);
			return p != null && element instanceof EditChildInfo ? getBackgroundColor((EditChildInfo) element, p) : null;
		}
	}

	private final class RowCellModifier implements ICellModifier {
		@Override
		public boolean canModify(Object element, String propertyId) {
			Property p = getProperty(propertyId);
			// Both the property's editable flag and the subclass's per-row answer must allow the
			// edit.
			return p != null && p.isEditable && element instanceof EditChildInfo && AbstractMultiEditDialog.this.canModify((EditChildInfo) element, p);
		}

		@Override
		public Object getValue(Object element, String propertyId) {
			Property p = getProperty(propertyId);
			return p != null && element instanceof EditChildInfo ? getValueToModify((EditChildInfo) element, p) : null;
		}

		@Override
		public void modify(Object element, String propertyId, Object value) {
			// JFace may pass the table item rather than the row; the item's data is the row.
			Object data = element instanceof Item ? ((Item) element).getData() : element;
			Property p = getProperty(propertyId);
			if (p != null && data instanceof EditChildInfo && AbstractMultiEditDialog.this.modify((EditChildInfo) data, p, value)) {
				// Updates only this row's labels, then the buttons, whose states can depend on row
				// values through canBeRemoved.
				tableViewer.update(data, null);
				updateButtons();
			}
		}
	}

	// ---- cell editors

	/** The dialog of a table made by this class (null otherwise). */
	public static AbstractMultiEditDialog<?> getDialog(Control control) {
		Object data = control != null ? control.getData(DIALOG_DATA_KEY) : null;
		// Any other data, or a null control, gives null.
		return data instanceof AbstractMultiEditDialog ? (AbstractMultiEditDialog<?>) data : null;
	}

	/** Text cell editor of names. */
	public static class NameCellEditor extends TextCellEditor {
		public NameCellEditor(Composite parent) {
			super(parent);
		}

		public NameCellEditor(AbstractMultiEditDialog<?> dialog, Composite parent) {
			super(parent);
		}
	}

	/** Text cell editor of any text. */
	public static class GenericTextCellEditor extends TextCellEditor {
		public GenericTextCellEditor(Composite parent) {
			super(parent);
		}

		public GenericTextCellEditor(AbstractMultiEditDialog<?> dialog, Composite parent) {
			super(parent);
		}
	}

	/** Read-only combo of labels; the value is the index (Integer). */
	public static class DefaultComboBoxCellEditor extends ComboBoxCellEditor {
		public DefaultComboBoxCellEditor(Composite parent, String[] items) {
			// Null items become an empty list; READ_ONLY allows only the listed items to be
			// chosen.
			super(parent, items != null ? items : new String[0], SWT.READ_ONLY);
		}

		public DefaultComboBoxCellEditor(AbstractMultiEditDialog<?> dialog, Composite parent, String[] items) {
			this(parent, items);
		}
	}

	/** Editable combo whose items depend on the row ({@link #getActivateData}); the value is the text. */
	public abstract static class EditableCombBoxCellEditor extends CellEditor {
		private final TableViewer viewer;
		private CCombo combo;

		public EditableCombBoxCellEditor(TableViewer viewer) {
			super(viewer.getTable());
			this.viewer = viewer;
		}

		public EditableCombBoxCellEditor(AbstractMultiEditDialog<?> dialog, TableViewer viewer) {
			this(viewer);
		}

		/** The items for the row (null: no items, enabled). */
		protected abstract ItemsInfo getActivateData(EditChildInfo editChildInfo);

		@Override
		protected Control createControl(Composite parent) {
			combo = new CCombo(parent, SWT.NONE);
			combo.setFont(parent.getFont());
			combo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					// Enter applies the text and closes the editor; selecting an item or typing
					// only marks the editor dirty.
					markDirty();
					fireApplyEditorValue();
					deactivate();
				}

				@Override
				public void widgetSelected(SelectionEvent e) {
					markDirty();
				}
			});
			combo.addModifyListener(e -> markDirty());
			return combo;
		}

		@Override
		public void activate() {
			// Items come from the single selected row at each activation. The current text is
			// saved and set again around setItems, so changing the items keeps the value. A null
			// info gives no items and an enabled combo.
			ItemsInfo info = getActivateData(getSingleEditChildInfo(viewer));
			String text = combo.getText();
			combo.setItems(info != null ? info.items : new String[0]);
			combo.setText(text);
			combo.setEnabled(info == null || info.enabled);
			super.activate();
		}

		@Override
		protected Object doGetValue() {
			return combo.getText();
		}

		@Override
		protected void doSetFocus() {
			combo.setFocus();
		}

		@Override
		protected void doSetValue(Object value) {
			combo.setText(value != null ? String.valueOf(value) : "");
		}

		@Override
		public LayoutData getLayoutData() {
			LayoutData data = super.getLayoutData();
			// The cell is at least 60 pixels wide.
			data.minimumWidth = 60;
			return data;
		}
	}

	/**
	 * A two-state cell showing an image for each state; activating it (other than by traversal)
	 * toggles the value (Boolean) and applies it at once.
	 */
	public static class BooleanCellEditor extends CellEditor {
		private final Image imageOn;
		private final Image imageOff;
		private final boolean canMoveWhenHorizontalArrowPressed;
		private final boolean canMoveWhenVerticalArrowPressed;
		private Button button;
		/**
		 * The current state: doSetValue sets it from the row, and activate flips it.
		 */
		private boolean value;

		public BooleanCellEditor(Composite parent, Image imageOn, Image imageOff, boolean canMoveWhenHorizontalArrowPressed,
				boolean canMoveWhenVerticalArrowPressed) {
			super(parent, SWT.NONE);
			this.imageOn = imageOn;
			this.imageOff = imageOff;
			this.canMoveWhenHorizontalArrowPressed = canMoveWhenHorizontalArrowPressed;
			this.canMoveWhenVerticalArrowPressed = canMoveWhenVerticalArrowPressed;
		}

		public final Image getImageOn() {
			return imageOn;
		}

		public final Image getImageOff() {
			return imageOff;
		}

		public final boolean canMoveWhenHorizontalArrowPressed() {
			return canMoveWhenHorizontalArrowPressed;
		}

		public final boolean canMoveWhenVerticalArrowPressed() {
			return canMoveWhenVerticalArrowPressed;
		}

		@Override
		protected Control createControl(Composite parent) {
			button = new Button(parent, SWT.TOGGLE | SWT.FLAT);
			button.addPaintListener(createButtonPaintListener(button));
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// A click on the toggle button takes the button's new state and applies it at
					// once.
					value = button.getSelection();
					markDirty();
					fireApplyEditorValue();
				}
			});
			return button;
		}

		/** Draws the image of the state over the button. */
		protected PaintListener createButtonPaintListener(final Button btn) {
			return new PaintListener() {
				@Override
				public void paintControl(PaintEvent e) {
					GC gc = e.gc;
					if (btn == null || btn.isDisposed()) {
						return;
					}
					// Paints the whole button with its background, then draws the state's image at
					// x 1, hiding the native toggle look.
					gc.setBackground(btn.getBackground());
					gc.fillRectangle(0, 0, btn.getSize().x, btn.getSize().y);
					Image image = btn.getSelection() ? imageOn : imageOff;
					if (image != null) {
						gc.drawImage(image, 1, 0);
					}
				}
			};
		}

		@Override
		public void activate(ColumnViewerEditorActivationEvent activationEvent) {
			// Tab traversal calls the plain CellEditor activate, skipping this class's toggle, so
			// the value does not change. Other activations go through CellEditor.activate(event),
			// which calls the activate below and so toggles the value.
			if (activationEvent.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL) {
				super.activate();
				return;
			}
			super.activate(activationEvent);
		}

		@Override
		public void activate() {
			super.activate();
			// A cell holding false becomes true and is applied at once, so one click flips the
			// value.
			value = !value;
			if (button != null && !button.isDisposed()) {
				button.setSelection(value);
			}
			markDirty();
			fireApplyEditorValue();
		}

		@Override
		protected Object doGetValue() {
			return Boolean.valueOf(value);
		}

		@Override
		protected void doSetFocus() {
			if (button != null) {
				button.setFocus();
			}
		}

		@Override
		protected void doSetValue(Object v) {
			// Anything but Boolean.TRUE, null included, counts as false.
			value = Boolean.TRUE.equals(v);
			if (button != null && !button.isDisposed()) {
				button.setSelection(value);
			}
		}

		@Override
		public LayoutData getLayoutData() {
			LayoutData data = super.getLayoutData();
			data.grabHorizontal = false;
			data.horizontalAlignment = SWT.CENTER;
			// Wide enough for the on image plus 2 pixels, or 18 pixels without an image; the cell
			// is centred rather than stretched.
			data.minimumWidth = imageOn != null ? imageOn.getBounds().width + 2 : 18;
			return data;
		}
	}

	/** Check box cell (the MF check box images). */
	public static class CheckBoxCellEditor extends BooleanCellEditor {
		public CheckBoxCellEditor(Composite parent, boolean canMoveWhenHorizontalArrowPressed, boolean canMoveWhenVerticalArrowPressed) {
			super(parent, MFImages.CHECKBOX_TRUE.get(), MFImages.CHECKBOX_FALSE.get(), canMoveWhenHorizontalArrowPressed, canMoveWhenVerticalArrowPressed);
		}

		public CheckBoxCellEditor(AbstractMultiEditDialog<?> dialog, Composite parent, boolean canMoveWhenHorizontalArrowPressed,
				boolean canMoveWhenVerticalArrowPressed) {
			this(parent, canMoveWhenHorizontalArrowPressed, canMoveWhenVerticalArrowPressed);
		}
	}

	/** Comment cell: a multi-line input dialog edits the comment (String). */
	public static class CommentCellEditor extends DialogCellEditor {
		private final String label;

		public CommentCellEditor(TableViewer viewer, String label) {
			super(viewer.getTable());
			this.label = label != null ? label : "Comment";
		}

		public CommentCellEditor(AbstractMultiEditDialog<?> dialog, TableViewer viewer, String label) {
			this(viewer, label);
		}

		@Override
		protected Object openDialogBox(Control cellEditorWindow) {
			Object old = getValue();
			MultiLineInputDialog dialog = new MultiLineInputDialog(cellEditorWindow.getShell(), "Edit " + label, label + ":", old != null ? String.valueOf(old) : "");
			// Cancel returns null, which DialogCellEditor treats as no change.
			return dialog.open() == IDialogConstants.OK_ID ? dialog.getValue() : null;
		}
	}

	/**
	 * A cell whose new value comes from an action (a chooser dialog ...): activating it asks
	 * {@link #getNewValue} with the {@link #getOldValue} of the selected row and applies the result
	 * (null: nothing changes).
	 */
	public abstract static class AbstractActionButtonCellEditor extends CellEditor {
		private final TableViewer viewer;
		private Button button;

		public AbstractActionButtonCellEditor(TableViewer viewer) {
			super(viewer.getTable(), SWT.NONE);
			this.viewer = viewer;
		}

		public AbstractActionButtonCellEditor(AbstractMultiEditDialog<?> dialog, TableViewer viewer) {
			this(viewer);
		}

		public final TableViewer getViewer() {
			return viewer;
		}

		protected abstract Object getOldValue(EditChildInfo editChildInfo);

		/** The new value (null: unchanged). */
		protected abstract Object getNewValue(Object oldValue);

		@Override
		protected Control createControl(Composite parent) {
			button = new Button(parent, SWT.PUSH);
			button.setText("...");
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					runAction();
				}
			});
			return button;
		}

		@Override
		public void activate() {
			super.activate();
			Control control = getControl();
			if (control != null && !control.isDisposed()) {
				// The action runs later on the UI thread, after the activation has finished, so
				// its dialog opens once the editor is in place.
				control.getDisplay().asyncExec(this::runAction);
			}
		}

		/**
		 * Blocks a re-entrant run, such as a button click handled while the dialog of an earlier
		 * run is still open.
		 */
		private boolean running;

		private void runAction() {
			if (running) {
				return;
			}
			running = true;
			try {
				EditChildInfo info = getSingleEditChildInfo(viewer);
				// No single selected row, or a null new value, cancels the edit and leaves the row
				// unchanged.
				if (info == null) {
					fireCancelEditor();
					return;
				}
				Object newValue = getNewValue(getOldValue(info));
				if (newValue == null) {
					fireCancelEditor();
					return;
				}
				// Stores the value through the subclass's doSetValue, then applies it like a
				// normal edit.
				doSetValue(newValue);
				markDirty();
				fireApplyEditorValue();
			} finally {
				running = false;
			}
		}

		@Override
		protected void doSetFocus() {
			if (button != null && !button.isDisposed()) {
				button.setFocus();
			}
		}

		@Override
		public LayoutData getLayoutData() {
			LayoutData data = super.getLayoutData();
			data.grabHorizontal = false;
			data.horizontalAlignment = SWT.RIGHT;
			// A narrow cell at the right edge, at least 24 pixels wide, for the button.
			data.minimumWidth = 24;
			return data;
		}
	}
}
