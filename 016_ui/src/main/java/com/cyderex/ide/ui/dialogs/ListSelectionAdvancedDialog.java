/*
 * Turns ListSelectionDialog into a sortable multi-column table. The headers argument fixes the
 * column headers, the column count and one comparator per column. A null or empty headers argument
 * gives a single column titled "Unknown". TableLabelProvider lets subclasses map each column to an
 * object, and that object is rendered through the shared WebML label provider.
 * TableViewerComparator sorts on a column's text without regard to case and breaks ties on column
 * 0.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.mf.ui.dialogs.ListSelectionDialog;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

public class ListSelectionAdvancedDialog extends ListSelectionDialog {

	public ListSelectionAdvancedDialog(final Shell parent, final List elems,
			final boolean singleSelection, final String[] headers) {
		// Double-click is enabled only in single-selection mode. There are no custom buttons, and
		// the default button index is -1.
		this(parent, elems, singleSelection, singleSelection, null, -1, headers);
	}

	protected ListSelectionAdvancedDialog(final Shell parent,
			final List elems, final boolean singleSelection,
			final boolean enableDoubleClick, final Pair<Integer, String>[] btns,
			final int defaultBtn, final String[] headers) {
		super(parent, elems, singleSelection, enableDoubleClick, btns,
				defaultBtn);
		String[] columnHeaders;
		if (headers == null || headers.length == 0) {
			columnHeaders = new String[] { "Unknown" };
		} else {
			columnHeaders = headers;
		}
		setColumnHeaders(columnHeaders);

		final int columns = columnHeaders.length;
		setColumnCount(columns);

		// Comparator i sorts by column i, so the array length always matches the column count.
		final ViewerComparator[] comparators = new ViewerComparator[columns];
		for (int i = 0; i < comparators.length; ++i) {
			comparators[i] = new TableViewerComparator(i);
		}
		setComparators(comparators);
	}

	public abstract static class TableLabelProvider extends LabelProvider
			implements ITableLabelProvider {

		/**
		 * Returning null leaves the cell with no text and no image.
		 */
		protected abstract Object getObjectForColumn(Object element,
				int columnIndex);

		public Image getColumnImage(final Object element, final int columnIndex) {
			Object obj = getObjectForColumn(element, columnIndex);
			if (obj != null) {
				return WebMLElementLabelProvider.INSTANCE.getImage(obj);
			} else {
				return null;
			}
		}

		public String getColumnText(final Object element, final int columnIndex) {
			Object obj = getObjectForColumn(element, columnIndex);
			if (obj != null) {
				return WebMLElementLabelProvider.INSTANCE.getText(obj);
			} else {
				return null;
			}
		}

		@Override
		public String getText(final Object element) {
			return getColumnText(element, 0);
		}

	}

	private static class TableViewerComparator extends ViewerComparator {

		private int c;

		public TableViewerComparator(final int c) {
			this.c = c;
		}

		@Override
		public int compare(final Viewer viewer, final Object e1,
				final Object e2) {
			return compare(viewer, e1, e2, c);
		}

		/**
		 * Null text compares as "". Example: column 2 shows "b" and "B", which compare equal, so
		 * the order falls back to column 0. A tie on column 0 itself returns 0.
		 */
		private static final int compare(final Viewer viewer, final Object e1,
				final Object e2, int c) {
			final int baseColumn = 0;

			// The viewer must be a ContentViewer whose label provider is an ITableLabelProvider,
			// or this cast throws ClassCastException.
			final ITableLabelProvider labelProvider = (ITableLabelProvider) ((ContentViewer) viewer)
					.getLabelProvider();
			final String text1 = labelProvider.getColumnText(e1, c);
			final String text2 = labelProvider.getColumnText(e2, c);
			final int result = String.CASE_INSENSITIVE_ORDER.compare(text1 == null ? "" : text1,
					text2 == null ? "" : text2);
			if (result == 0 && c != baseColumn) {
				return compare(viewer, e1, e2, baseColumn);
			}

			return result;
		}

	}

	/**
	 * A typed entry point that makes sure the provider can supply per-column text for the
	 * comparators.
	 */
	public void setTableLabelProvider(TableLabelProvider tableLabelProvider) {
		setLabelProvider(tableLabelProvider);
	}

	@Deprecated
	public void setLabelProvider(IBaseLabelProvider labelProvider) {
		super.setLabelProvider(labelProvider);
	}

	@Deprecated
	public void setColumnHeaders(String[] headers) {
		super.setColumnHeaders(headers);
	}

	@Deprecated
	public void setColumnCount(int colCount) {
		super.setColumnCount(colCount);
	}

	@Deprecated
	public void setComparators(ViewerComparator[] comparators) {
		super.setComparators(comparators);
	}

}
