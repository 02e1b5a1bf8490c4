/*
 * Edits a name/value preference. createControl builds a group holding a TableViewer whose input is
 * the shared rows list, plus Add and Remove buttons. setInput parses the stored string into rows,
 * and getNewPreferenceValue joins the complete rows back into a string. Each row is a two-element
 * String array that the column editors change in place, so every edit or button action works
 * directly on rows and is followed by a viewer update or refresh. setInput may be called before
 * createControl, because it refreshes only while a live viewer exists.
 */
package com.cyderex.ide.ui.preferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;

/**
 * An editable two-column table of name/value pairs kept in one preference string
 * ("name=value|name=value", the format the readers of these preferences split). Rows with an
 * empty name or value are not stored; with class-name validation on, a value that is not a Java
 * qualified class name is refused when edited.
 */
public class NameValueTable {

	/**
	 * Approximate pixel height of one row, used only to size the table's height hint.
	 */
	private static final int ROW_HEIGHT_HINT = 20;

	private final String title;
	private final String nameLabel;
	private final String valueLabel;
	private final int visibleRows;
	/**
	 * Each element is {name, value}. Arrays compare by identity, so two rows with equal text are
	 * still distinct entries.
	 */
	private final List<String[]> rows = new ArrayList<String[]>();
	private boolean validateJavaClassNames;
	private TableViewer viewer;

	/** visibleRows: how many rows the table shows without scrolling (at least one). */
	public NameValueTable(String title, String nameLabel, String valueLabel, int visibleRows) {
		this.title = title;
		this.nameLabel = nameLabel;
		this.valueLabel = valueLabel;
		this.visibleRows = Math.max(1, visibleRows);
	}

	public void setValidateJavaClassNames(boolean validate) {
		this.validateJavaClassNames = validate;
	}

	public void createControl(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(title);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		group.setLayout(new GridLayout(2, false));

		viewer = new TableViewer(group, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// One extra row is reserved for the header; for example, visibleRows 5 gives a height hint
		// of (5 + 1) * 20 = 120 pixels.
		gd.heightHint = (visibleRows + 1) * ROW_HEIGHT_HINT;
		table.setLayoutData(gd);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		createColumn(nameLabel, 0, 150, false);
		createColumn(valueLabel, 1, 300, true);

		Composite buttons = new Composite(group, SWT.NONE);
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		buttons.setLayout(new GridLayout(1, true));
		Button add = new Button(buttons, SWT.PUSH);
		add.setText("Add");
		add.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		add.addListener(SWT.Selection, e -> {
			// The new row starts empty and editing opens on its name cell. A row left empty stays
			// in the table, but getNewPreferenceValue leaves it out.
			String[] row = new String[] { "", "" }; //$NON-NLS-1$ //$NON-NLS-2$
			rows.add(row);
			viewer.refresh();
			viewer.editElement(row, 0);
		});
		Button remove = new Button(buttons, SWT.PUSH);
		remove.setText("Remove");
		remove.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		remove.addListener(SWT.Selection, e -> {
			Object selected = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
			if (selected != null) {
				// List.remove(Object) relies on array equality, which is identity, so only the
				// selected row is removed even if another row has the same text.
				rows.remove(selected);
				viewer.refresh();
			}
		});
		viewer.setInput(rows);
	}

	private void createColumn(String label, final int index, int width, final boolean isValue) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.LEFT);
		column.getColumn().setText(label);
		column.getColumn().setWidth(width);
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((String[]) element)[index];
			}
		});
		column.setEditingSupport(new EditingSupport(viewer) {
			private TextCellEditor cellEditor;

			@Override
			protected CellEditor getCellEditor(Object element) {
				// Each column creates one cell editor on its first edit and reuses it afterwards.
				if (cellEditor != null) {
					return cellEditor;
				}
				TextCellEditor editor = new TextCellEditor(viewer.getTable());
				if (isValue) {
					// A value may not contain '|' because '|' separates entries. The class-name
					// check reads validateJavaClassNames at validation time, so a later
					// setValidateJavaClassNames call still takes effect on an editor that already
					// exists.
					editor.setValidator(value -> ((String) value).indexOf('|') >= 0 ? "'|' is not allowed" //$NON-NLS-1$
							: !validateJavaClassNames || isJavaClassName((String) value) ? null
							: "Not a Java class name: " + value); //$NON-NLS-1$
				} else {
					// Names also refuse '=' because setInput splits each entry at its first '='; a
					// name "a=b" would be read back as name "a" with "b=" in front of its value.
					editor.setValidator(value -> ((String) value).indexOf('=') < 0 && ((String) value).indexOf('|') < 0 ? null
							: "'=' and '|' are not allowed"); //$NON-NLS-1$
				}
				cellEditor = editor;
				return editor;
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}

			@Override
			protected Object getValue(Object element) {
				return ((String[]) element)[index];
			}

			@Override
			protected void setValue(Object element, Object value) {
				// The stored text is trimmed, so " x " becomes "x"; update then redraws only this
				// row.
				if (value != null) {
					((String[]) element)[index] = ((String) value).trim();
					viewer.update(element, null);
				}
			}
		});
	}

	/** Fills the table from a preference value; entries without '=' are skipped. */
	public void setInput(String preferenceValue) {
		rows.clear();
		// Splitting on a char drops empty tokens, so "a=1||b=2" yields two entries, and a null
		// preference yields no rows.
		for (String entry : StringUtils.split(StringUtils.defaultString(preferenceValue), '|')) {
			int i = entry.indexOf('=');
			// Requiring i > 0 skips entries with an empty name such as "=1". Everything after the
			// first '=' becomes the value: "a=b=c" gives {a, "b=c"}, and "a=" gives {a, ""}.
			if (i > 0) {
				rows.add(new String[] { entry.substring(0, i), entry.substring(i + 1) });
			}
		}
		if (viewer != null && !viewer.getControl().isDisposed()) {
			viewer.refresh();
		}
	}

	/** The rows as a preference value, complete rows only. */
	public String getNewPreferenceValue() {
		List<String> entries = new ArrayList<String>();
		for (String[] row : rows) {
			// Rows with a blank name or value are not stored; for example, rows {a, 1} and {b, ""}
			// produce "a=1".
			if (!StringUtils.isBlank(row[0]) && !StringUtils.isBlank(row[1])) {
				entries.add(row[0] + '=' + row[1]);
			}
		}
		return StringUtils.join(entries, '|');
	}

	/**
	 * Every dot-separated segment must start with a Java identifier-start character and continue
	 * with identifier-part characters. Empty segments are kept by the split, so ".a", "a." and
	 * "a..b" fail, while "java.lang.String" passes. Only characters are checked, so keywords such
	 * as "int" are accepted.
	 */
	static boolean isJavaClassName(String value) {
		if (StringUtils.isEmpty(value)) {
			return false;
		}
		for (String part : StringUtils.splitPreserveAllTokens(value, '.')) {
			if (part.length() == 0 || !Character.isJavaIdentifierStart(part.charAt(0))) {
				return false;
			}
			for (int i = 1; i < part.length(); i++) {
				if (!Character.isJavaIdentifierPart(part.charAt(i))) {
					return false;
				}
			}
		}
		return true;
	}
}
