/*
 * Orders database entries alphabetically, ignoring case, by the label text the shared database
 * label provider produces for each; the constructor argument is not kept.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import java.util.Comparator;

class DatabaseInfoComparator implements Comparator<EditTaskPanel.DatabasesPropertyRowInfo.DatabaseInfo> {
	DatabaseInfoComparator(EditTaskPanel.DatabasesPropertyRowInfo databasesPropertyRowInfo) {
	}

	public int compare(EditTaskPanel.DatabasesPropertyRowInfo.DatabaseInfo o1,
			EditTaskPanel.DatabasesPropertyRowInfo.DatabaseInfo o2) {
		// Only the displayed labels are compared, so labels that differ only in case compare as 0.
		return EditTaskPanel.DatabasesPropertyRowInfo.DATABASE_INFO_LABEL_PROVIDER.getText(o1)
				.compareToIgnoreCase(
						EditTaskPanel.DatabasesPropertyRowInfo.DATABASE_INFO_LABEL_PROVIDER.getText(o2));
	}
}
