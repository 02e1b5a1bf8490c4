/*
 * Holds its own lists of key-attribute rows, made in the constructor from new JoinColumnInfo
 * objects built from the given ones. Each table's column editor never changes a row in place: it
 * puts a new JoinColumnInfo, carrying the chosen column and a validity flag, at the same index in
 * that table's list. When database metadata is available the choice is an index into a combo list
 * rebuilt per row; otherwise it is free text. The caller reads the edited lists back through the
 * two getters once the dialog is closed.
 */
package com.cyderex.ide.ui.dialogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Edits the mapping columns of the key attributes: one table for the source key attributes and,
 * for an association, one for the target ones. The column of a row is chosen among the columns of
 * the table (with the predefined column of the attribute first) when the database metadata is
 * available, else typed. Rows whose column the table lacks are shown in red.
 */
public class JoinColumnSelectionDialog extends Dialog {

	/**
	 * Rows of the source table; setValue replaces their entries, and getSourceJoinColumns returns
	 * this list.
	 */
	private final List<JoinColumnInfo> sourceInfos;

	/**
	 * When null, createDialogArea builds only the source table.
	 */
	private final List<JoinColumnInfo> targetInfos;

	private final String tableName;

	/**
	 * Used twice: as the combo choices after the predefined column, and for the validity check
	 * when metadata is available.
	 */
	private final String[] columnNames;

	private final String sourceTitle;

	private final String targetTitle;

	private final boolean dbMetaDataAvailable;

	public JoinColumnSelectionDialog(Shell parentShell, List<JoinColumnInfo> sourceInfos,
			List<JoinColumnInfo> targetInfos, String tableName, String[] columnNames, String sourceTitle,
			String targetTitle, boolean dbMetaDataAvailable) {
		super(parentShell);
		// RESIZE is added to the default style so the FILL_BOTH tables grow with the shell.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		// New lists are made here, so setValue replacing entries never touches the caller's lists.
		this.sourceInfos = copy(sourceInfos);
		this.targetInfos = targetInfos == null ? null : copy(targetInfos);
		this.tableName = tableName;
		this.columnNames = columnNames;
		this.sourceTitle = sourceTitle;
		this.targetTitle = targetTitle;
		this.dbMetaDataAvailable = dbMetaDataAvailable;
	}

	private static List<JoinColumnInfo> copy(List<JoinColumnInfo> infos) {
		List<JoinColumnInfo> result = new ArrayList<JoinColumnInfo>();
		for (JoinColumnInfo info : infos) {
			result.add(new JoinColumnInfo(info));
		}
		return result;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// A null or empty table name gives just "Mapping Columns".
		newShell.setText("Mapping Columns" + (tableName == null || tableName.length() == 0 ? "" : " of " + tableName));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		createTable(area, sourceTitle, sourceInfos);
		if (targetInfos != null) {
			createTable(area, targetTitle, targetInfos);
		}
		return area;
	}

	/**
	 * The list is final because the editing support below writes its new rows back into it.
	 */
	private void createTable(Composite parent, String title, final List<JoinColumnInfo> infos) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(title);
		group.setLayout(new GridLayout());
		group.setLayoutData(new GridData(GridData.FILL_BOTH));
		final TableViewer viewer = new TableViewer(group, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 120;
		gd.widthHint = 420;
		viewer.getTable().setLayoutData(gd);
		viewer.setContentProvider(new ArrayContentProvider());

		TableViewerColumn attributeColumn = new TableViewerColumn(viewer, SWT.LEFT);
		attributeColumn.getColumn().setText("Attribute");
		attributeColumn.getColumn().setWidth(200);
		attributeColumn.setLabelProvider(new InfoLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((JoinColumnInfo) element).getAttributeName();
			}
		});

		TableViewerColumn column = new TableViewerColumn(viewer, SWT.LEFT);
		column.getColumn().setText("Column");
		column.getColumn().setWidth(200);
		column.setLabelProvider(new InfoLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((JoinColumnInfo) element).getColumn();
			}
		});
		// The viewer asks for the cell editor before getValue and setValue, so items always holds
		// the combo choices of the row being edited; the index the combo uses maps back through
		// it.
		column.setEditingSupport(new EditingSupport(viewer) {

			private String[] items;

			@Override
			protected CellEditor getCellEditor(Object element) {
				if (!dbMetaDataAvailable) {
					return new TextCellEditor(viewer.getTable());
				}
				items = getColumnChoices((JoinColumnInfo) element);
				return new ComboBoxCellEditor(viewer.getTable(), items, SWT.READ_ONLY);
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}

			@Override
			protected Object getValue(Object element) {
				String value = ((JoinColumnInfo) element).getColumn();
				// With metadata the current column becomes its index in items, -1 when it is not
				// among them, so the combo shows no selection.
				return dbMetaDataAvailable ? (Object) Integer.valueOf(Arrays.asList(items).indexOf(value)) : value;
			}

			@Override
			protected void setValue(Object element, Object value) {
				String newColumn;
				if (dbMetaDataAvailable) {
					int item = ((Integer) value).intValue();
					// A negative index means nothing was picked; the row stays as it was.
					if (item < 0) {
						return;
					}
					newColumn = items[item];
				} else {
					newColumn = ((String) value).trim();
				}
				JoinColumnInfo info = (JoinColumnInfo) element;
				// The predefined column heads the choices even when the table lacks it. For
				// example, predefined "OID" and columnNames {"ID","NAME"} give the choices
				// ["OID","ID","NAME"]; picking index 0 yields "OID", which is not in columnNames,
				// so the row turns red.
				boolean valid = !dbMetaDataAvailable || Arrays.asList(columnNames).contains(newColumn);
				int index = 0;
				// Rows are found by identity: two rows may be equal in content, and the edited one
				// must be the one replaced.
				while (infos.get(index) != info) {
					index++;
				}
				infos.set(index, new JoinColumnInfo(info.getAttributeId(), info.getAttributeName(),
						newColumn, info.getColumns(), valid));
				// Refresh re-reads the text and colour of every row, so a row turns red or loses
				// its red at once.
				viewer.refresh();
			}
		});
		viewer.setInput(infos);
	}

	/** The columns of the table, the predefined column of the attribute first. */
	private String[] getColumnChoices(JoinColumnInfo info) {
		// A LinkedHashSet keeps the predefined column first and drops it from the later position
		// when columnNames also holds it.
		Set<String> choices = new LinkedHashSet<String>();
		String predefined = info.getColumns().get(info.getAttributeId());
		if (predefined != null && predefined.length() > 0) {
			choices.add(predefined);
		}
		choices.addAll(Arrays.asList(columnNames));
		return choices.toArray(new String[choices.size()]);
	}

	/** Invalid rows in red. */
	private static class InfoLabelProvider extends ColumnLabelProvider {

		@Override
		public Color getForeground(Object element) {
			// A null foreground leaves the table's default colour.
			return ((JoinColumnInfo) element).isValid() ? null
					: Display.getCurrent().getSystemColor(SWT.COLOR_RED);
		}
	}

	/**
	 * These are the lists the dialog edited, so after OK they hold the chosen columns.
	 */
	public List<JoinColumnInfo> getSourceJoinColumns() {
		return sourceInfos;
	}

	/** null when the dialog edits only the source columns. */
	public List<JoinColumnInfo> getTargetJoinColumns() {
		return targetInfos;
	}
}
