/*
 * Orders container rows of the log tree alphabetically, ignoring case, by the text the tree label
 * provider computes for column 0. Any other row type, or a pair of different classes, is logged
 * and treated as equal.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.Comparator;

import org.eclipse.core.runtime.Assert;

class TreeRowTextComparator implements Comparator<WRLogTablePart.TRow> {

	final AbstractWRLogTreeTableViewer.AbstractWRLogTreeTableContentProvider contentProvider;
	/**
	 * Used only in the error message for row types that are not supported.
	 */
	private final WRLogTableViewer.LogColumn sorterLogColumn;

	TreeRowTextComparator(AbstractWRLogTreeTableViewer.AbstractWRLogTreeTableContentProvider contentProvider, WRLogTableViewer.LogColumn sorterLogColumn) {
		this.contentProvider = contentProvider;
		this.sorterLogColumn = sorterLogColumn;
	}

	@Override
	public int compare(WRLogTablePart.TRow o1, WRLogTablePart.TRow o2) {
		try {
			Assert.isTrue(o1.getClass() == o2.getClass());
			if (o1 instanceof WRLogTablePart.TContainer) {
				WRLogTablePart.TContainer tContainer1 = (WRLogTablePart.TContainer) o1;
				WRLogTablePart.TContainer tContainer2 = (WRLogTablePart.TContainer) o2;
				WRLogTablePart._LabelProvider treeLabelProvider = contentProvider.getLogTablePart().getTreeLabelProvider();
				// Only the first column's label is compared, whatever the chosen sort column.
				String text1 = treeLabelProvider.computeText(tContainer1, 0);
				String text2 = treeLabelProvider.computeText(tContainer2, 0);
				// Example: "alpha" and "Beta" compare as negative, so "alpha" sorts first despite
				// its lowercase start.
				return text1.compareToIgnoreCase(text2);
			} else {
				throw new RuntimeException("Unsupported sorting by " + sorterLogColumn + " for " + o1.getClass());
			}
		} catch (Throwable e) {
			// Any failure, including a null label, is logged and gives 0, so the rows keep their
			// relative order.
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			return 0;
		}
	}
}
