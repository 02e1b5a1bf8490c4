/*
 * Orders event rows of the log table by one sortable column and multiplies the raw comparison by a
 * direction factor. Both rows must be of the same class, and only TEvent rows are supported. Any
 * failure, such as a wrong row type, an unsortable column or a null value, is logged and the pair
 * is treated as equal, so a sort never aborts.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.Comparator;

import org.eclipse.core.runtime.Assert;

class LogRowComparator implements Comparator<WRLogTablePart.TRow> {

	final AbstractWRLogTreeTableViewer.AbstractWRLogTreeTableContentProvider contentProvider;
	private final WRLogTableViewer.LogColumn sorterLogColumn;
	/**
	 * Multiplies every raw result; -1 reverses the order and 1 keeps it.
	 */
	private final int sortingDirFactor;

	LogRowComparator(AbstractWRLogTreeTableViewer.AbstractWRLogTreeTableContentProvider contentProvider, WRLogTableViewer.LogColumn sorterLogColumn, int sortingDirFactor) {
		this.contentProvider = contentProvider;
		this.sorterLogColumn = sorterLogColumn;
		this.sortingDirFactor = sortingDirFactor;
	}

	@Override
	public int compare(WRLogTablePart.TRow o1, WRLogTablePart.TRow o2) {
		try {
			int result = 0;
			// A failed Assert.isTrue throws, and the catch below turns that into 0.
			Assert.isTrue(o1.getClass() == o2.getClass());
			if (o1 instanceof WRLogTablePart.TEvent) {
				WRLogTablePart.TEvent tEvent1 = (WRLogTablePart.TEvent) o1;
				WRLogTablePart.TEvent tEvent2 = (WRLogTablePart.TEvent) o2;
				// A column not marked sortable is rejected before any value is compared.
				if (!sorterLogColumn.sortFlag) {
					throw new RuntimeException("Invalid sorter column " + sorterLogColumn);
				} else if (WRLogTableViewer.LogColumn.ROW_ID == sorterLogColumn) {
					int id1 = tEvent1.logEvent.id;
					int id2 = tEvent2.logEvent.id;
					// Example: ids 5 and 2 give 3, so row 5 sorts after row 2 before the direction
					// factor is applied.
					result = id1 -id2;
				} else if (WRLogTableViewer.LogColumn.TIMESTAMP == sorterLogColumn) {
					// Timestamps are compared as milliseconds with Long.compare, which avoids
					// subtracting two longs.
					long time1 = tEvent1.logEvent.getTimeStampDate().getTime();
					long time2 = tEvent2.logEvent.getTimeStampDate().getTime();
					result = Long.compare(time1, time2);
				} else if (WRLogTableViewer.LogColumn.LEVEL == sorterLogColumn) {
					int level1 = tEvent1.logEvent.getLevel().toInt();
					int level2 = tEvent2.logEvent.getLevel().toInt();
					result = level1 - level2;
				} else if (WRLogTableViewer.LogColumn.THREAD == sorterLogColumn) {
					// The string comparison is case-sensitive; a null thread name throws inside
					// the try and yields 0.
					result = tEvent1.logEvent.getThreadName().compareTo(tEvent2.logEvent.getThreadName());
				} else if (WRLogTableViewer.LogColumn.CATEGORY == sorterLogColumn) {
					result = tEvent1.logEvent.getCategoryName().compareTo(tEvent2.logEvent.getCategoryName());
				} else if (WRLogTableViewer.LogColumn.LINENUMBER == sorterLogColumn) {
					int lineNum1 = tEvent1.logEvent.getLineNumber();
					int lineNum2 = tEvent2.logEvent.getLineNumber();
					result = lineNum1 - lineNum2;
				} else if (WRLogTableViewer.LogColumn.SESSION_ID == sorterLogColumn) {
					result = tEvent1.logEvent.getSessionId().compareTo(tEvent2.logEvent.getSessionId());
				} else if (WRLogTableViewer.LogColumn.MODEL == sorterLogColumn) {
					result = tEvent1.logEvent.getModelIdsAsString().compareTo(tEvent2.logEvent.getModelIdsAsString());
				} else {
					throw new RuntimeException("Unknown sorter column " + sorterLogColumn);
				}
				// Example: with a factor of -1, ids 5 and 2 give -3, so row 5 comes first.
				return sortingDirFactor * result; 
			} else {
				throw new RuntimeException("Unsupported sorting by " + sorterLogColumn + " for " + o1.getClass());
			}
		} catch (Throwable e) {
			// Returning 0 makes the failed pair count as equal, so the rest of the sort goes on.
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			return 0;
		}
	}
}
