/*
 * Offers the grouping choice as a "Group by:" label and a read-only combo. The combo's first entry
 * is "(none)", followed by the label of each column whose groupFlag is set, in enum order. On each
 * selection the combo index is turned into a fresh list of zero or one LogGroup and handed to the
 * listener.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.ide.ui.viewers.WRLogTableViewer.LogColumn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Chooses how the log table groups its events: by the value of one of the groupable columns, or
 * not at all.
 */
public final class WRLogTableGroupsPart {

	/** Events grouped by the values of some columns; equal when the columns are. */
	public static final class LogGroup {

		private final List<LogColumn> columns;

		public LogGroup(List<LogColumn> columns) {
			// Copied and wrapped, so later changes to the caller's list cannot alter equals or
			// hashCode after construction.
			this.columns = Collections.unmodifiableList(new ArrayList<LogColumn>(columns));
		}

		public List<LogColumn> getColumns() {
			return columns;
		}

		public boolean isEmpty() {
			return columns.isEmpty();
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof LogGroup && columns.equals(((LogGroup) obj).columns);
		}

		@Override
		public int hashCode() {
			return columns.hashCode();
		}

		@Override
		public String toString() {
			return "LogGroup" + columns;
		}
	}

	/** Told the new groups when the user changes them. */
	public interface IGroupsListener {

		void groupsChanged(List<LogGroup> newGroups);
	}

	/**
	 * Runs parallel to the combo minus its "(none)" entry: combo index i above zero is
	 * groupableColumns.get(i - 1).
	 */
	private final List<LogColumn> groupableColumns = new ArrayList<LogColumn>();

	WRLogTableGroupsPart(Composite parent, final IGroupsListener listener) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		new Label(composite, SWT.NONE).setText("Group by:");
		final Combo combo = new Combo(composite, SWT.READ_ONLY);
		combo.add("(none)");
		for (LogColumn column : LogColumn.values()) {
			if (column.groupFlag) {
				groupableColumns.add(column);
				combo.add(column.label);
			}
		}
		// Starts on "(none)". Selecting from code sends no selection event, so the listener is not
		// told about this initial choice.
		combo.select(0);
		combo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int index = combo.getSelectionIndex();
				List<LogGroup> groups = new ArrayList<LogGroup>();
				if (index > 0) {
					// With the enum as declared, the groupable columns are THREAD, CATEGORY,
					// LINENUMBER, SESSION_ID and MODEL. Index 2 therefore gives a group of
					// CATEGORY alone.
					groups.add(new LogGroup(Collections.singletonList(groupableColumns.get(index - 1))));
				}
				listener.groupsChanged(groups);
			}
		});
	}
}
