/*
 * Shows the log file as a table with a bar of level check boxes and From/To date bounds, a row
 * with the grouping combo and the finder, and the table part with its hit side bar. Every user
 * change goes through refresh. refresh asks WRLogTablePart to rebuild its rows, writes the
 * per-level counts on the check boxes, and repaints the hit marks. filterSettingData and
 * groupSettingData are handed to the table part once and then changed in place by the listeners,
 * so each refresh reads the current settings. Public methods do nothing while tablePart is null,
 * that is before createPartControl or after doDispose.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.Log4jParser;
import com.cyderex.commons.mf.Log4jParser.LogEvent;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WRLogTableFinder.LogTableSearchPattern;
import com.cyderex.ide.ui.viewers.WRLogTableGroupsPart.LogGroup;
import com.cyderex.ide.ui.views.WRLogView;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.log4j.Level;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows the log file as a table (a tree when events are grouped): a bar of level filters, date
 * filters, grouping and search above the table of the events, a side bar marking the search hits.
 */
public final class WRLogTableViewer extends WRLogView.AbstractWRLogViewer {

	/** The columns of the table. preferredIndex 0: always shown. */
	public enum LogColumn {
		/**
		 * The booleans are moveable, sortable and groupable, in that order. MESSAGE is the only
		 * column that cannot be sorted, and only THREAD through MODEL are offered for grouping.
		 */
		ROW_ID("#", 50, 0, false, true, false),
		TIMESTAMP("Time", 150, 1, true, true, false),
		LEVEL("Level", 60, 2, true, true, false),
		THREAD("Thread", 100, 3, true, true, true),
		CATEGORY("Category", 200, 4, true, true, true),
		LINENUMBER("Line", 50, 5, true, true, true),
		SESSION_ID("Session", 100, 6, true, true, true),
		MODEL("Model", 150, 7, true, true, true),
		MESSAGE("Message", 500, 8, true, false, false);

		public final String label;

		public final int preferredWidth;

		public final int preferredIndex;

		public final boolean moveableFlag;

		public final boolean sortFlag;

		public final boolean groupFlag;

		private LogColumn(String label, int preferredWidth, int preferredIndex, boolean moveableFlag,
				boolean sortFlag, boolean groupFlag) {
			this.label = label;
			this.preferredWidth = preferredWidth;
			this.preferredIndex = preferredIndex;
			this.moveableFlag = moveableFlag;
			this.sortFlag = sortFlag;
			this.groupFlag = groupFlag;
		}

		/** The columns a new table shows, in order. */
		public static List<LogColumn> getVisibleColumns() {
			// Each call builds a new list that callers may change. It holds every column in
			// declaration order.
			List<LogColumn> columns = new ArrayList<LogColumn>();
			Collections.addAll(columns, values());
			return columns;
		}

		/** The text of the column for the event. */
		public String getText(LogEvent logEvent) {
			switch (this) {
			case ROW_ID:
				return logEvent.idAsString;
			case TIMESTAMP:
				return logEvent.getTimeStampAsString();
			case LEVEL:
				return logEvent.getLevel().toString();
			case THREAD:
				return logEvent.getThreadName();
			case CATEGORY:
				return logEvent.getCategoryName();
			case LINENUMBER:
				return Integer.toString(logEvent.getLineNumber());
			case SESSION_ID:
				return logEvent.getSessionId();
			case MODEL:
				// The finder does not match against this joined text: it matches each model id
				// separately.
				return logEvent.getModelIdsAsString();
			default:
				return logEvent.getFullMessage();
			}
		}
	}

	/** The levels shown and the dates the events must lie between. */
	public static final class FilterSettingData {

		/**
		 * Starts with all of LEVELS. Only the level buttons change it, so an event whose level is
		 * none of LEVELS always fails accept.
		 */
		private final Set<Level> shownLevels = new LinkedHashSet<Level>();

		final WRLogTableDateFilter startingDateFilter;

		final WRLogTableDateFilter endingDateFilter;

		FilterSettingData(WRLogTableDateFilter startingDateFilter, WRLogTableDateFilter endingDateFilter) {
			this.startingDateFilter = startingDateFilter;
			this.endingDateFilter = endingDateFilter;
			shownLevels.addAll(LEVELS);
		}

		public boolean isShown(Level level) {
			return shownLevels.contains(level);
		}

		void setShown(Level level, boolean shown) {
			if (shown) {
				shownLevels.add(level);
			} else {
				shownLevels.remove(level);
			}
		}

		/** Whether the event passes the level and the date filters. */
		public boolean accept(LogEvent logEvent) {
			// The && skips the date check for events of hidden levels.
			return isShown(logEvent.getLevel()) && acceptDate(logEvent);
		}

		/** Whether the event passes the date filters. */
		public boolean acceptDate(LogEvent logEvent) {
			// Each bound accepts everything while its check box is off, so with both off every
			// event passes.
			return startingDateFilter.accept(logEvent, true) && endingDateFilter.accept(logEvent, false);
		}

		void reset() {
			shownLevels.addAll(LEVELS);
			// setDate runs each bound's change listener. In this viewer, a reset therefore
			// triggers one date-filter refresh per bound.
			startingDateFilter.setDate(null, false);
			endingDateFilter.setDate(null, false);
		}
	}

	/** How the events are grouped: the groups, outer first. */
	public static final class GroupSettingData {

		private final List<LogGroup> groups = new ArrayList<LogGroup>();

		public List<LogGroup> getGroups() {
			// A read-only view over the live list, so a later setGroups shows through in any copy
			// kept by reference.
			return Collections.unmodifiableList(groups);
		}

		void setGroups(List<LogGroup> newGroups) {
			groups.clear();
			groups.addAll(newGroups);
		}

		public Set<LogColumn> getGroupedLogColumns() {
			// The union of the columns of all groups, in enum order.
			Set<LogColumn> columns = EnumSet.noneOf(LogColumn.class);
			for (LogGroup group : groups) {
				columns.addAll(group.getColumns());
			}
			return columns;
		}
	}

	/** The levels of the filter buttons, most severe last. */
	static final List<Level> LEVELS = Collections.unmodifiableList(Arrays.asList(Level.TRACE, Level.DEBUG,
			Level.INFO, Level.WARN, Level.ERROR, Level.FATAL));

	private static final String COLUMNS_SETTINGS = "WRLogTableViewer.columns";

	private WRLogTablePart tablePart;

	private WRLogVerticalBarFinder verticalBarFinder;

	private WRLogTableFinder finder;

	private FilterSettingData filterSettingData;

	private final GroupSettingData groupSettingData = new GroupSettingData();

	private final Map<Level, Button> levelButtons = new LinkedHashMap<Level, Button>();

	public WRLogTableViewer(String id, WRLogView logView) {
		super(id, logView);
	}

	public Composite createPartControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);

		Composite bar = new Composite(composite, SWT.NONE);
		bar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// the level and date filters wrap to as many rows as the view's width needs
		RowLayout barLayout = new RowLayout();
		barLayout.center = true;
		bar.setLayout(barLayout);
		// the grouping and the search on a row of their own, below the filters
		Composite searchBar = new Composite(composite, SWT.NONE);
		searchBar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		GridLayout searchBarLayout = new GridLayout(2, false);
		searchBarLayout.marginHeight = 0;
		searchBar.setLayout(searchBarLayout);
		for (final Level level : LEVELS) {
			final Button button = new Button(bar, SWT.CHECK);
			button.setText(level.toString());
			// All boxes start checked, matching FilterSettingData, which starts with every level
			// shown.
			button.setSelection(true);
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					filterSettingData.setShown(level, button.getSelection());
					// recomputeInput is false because filtering keeps the rows and only changes
					// which of them pass.
					refresh(false, true, WRLogTablePart.RefreshEventType.LEVEL_FILTER_CHANGED, null);
				}
			});
			levelButtons.put(level, button);
		}
		Runnable dateChanged = new Runnable() {
			public void run() {
				refresh(false, true, WRLogTablePart.RefreshEventType.DATE_FILTER_CHANGED, null);
			}
		};
		WRLogTableDateFilter startingDateFilter = new WRLogTableDateFilter(bar, "From", dateChanged);
		WRLogTableDateFilter endingDateFilter = new WRLogTableDateFilter(bar, "To", dateChanged);
		// The same two bound objects go to FilterSettingData and to tablePart.setDateFilters.
		filterSettingData = new FilterSettingData(startingDateFilter, endingDateFilter);
		new WRLogTableGroupsPart(searchBar, new WRLogTableGroupsPart.IGroupsListener() {
			public void groupsChanged(List<LogGroup> newGroups) {
				// Copied before setGroups clears the list that getGroups views. Example: old
				// [THREAD] and new [] give removed {THREAD}; picking the same column again gives
				// an empty set.
				Set<LogGroup> removed = new LinkedHashSet<LogGroup>(groupSettingData.getGroups());
				removed.removeAll(newGroups);
				groupSettingData.setGroups(newGroups);
				// recomputeInput is true because a new grouping changes the shape of the tree.
				refresh(true, true, WRLogTablePart.RefreshEventType.GROUPING_CHANGED, removed);
			}
		});
		finder = new WRLogTableFinder(searchBar, new WRLogTableFinder.IFindListener() {
			public void find(LogTableSearchPattern pattern) {
				// tablePart is only read when the user runs a search, which happens after it is
				// assigned below.
				tablePart.find(pattern);
			}
		});

		Composite tableComposite = new Composite(composite, SWT.NONE);
		tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Two cells: the table and the vertical hit bar. Zero spacing puts the bar right against
		// the table.
		GridLayout tableLayout = new GridLayout(2, false);
		tableLayout.marginWidth = 0;
		tableLayout.marginHeight = 0;
		tableLayout.horizontalSpacing = 0;
		tableComposite.setLayout(tableLayout);
		tablePart = new WRLogTablePart(this);
		tablePart.setFilterSettingData(filterSettingData);
		tablePart.setGroupSettingData(groupSettingData);
		tablePart.setDateFilters(startingDateFilter, endingDateFilter);
		IDialogSettings settings = WRLogView.getDialogSettings();
		// Passes the saved column layout string, or null when there are no dialog settings.
		tablePart.createControl(tableComposite, settings == null ? null : settings.get(COLUMNS_SETTINGS));
		tablePart.addColumnsChangeListener(new WRLogTablePart.IColumnsChangeListener() {
			public void columnsChanged(WRLogTablePart.ColumnsRenderer columnsRenderer) {
				if (WRLogView.getDialogSettings() != null) {
					// The layout is saved on every column change, so the next table starts with
					// it.
					WRLogView.getDialogSettings().put(COLUMNS_SETTINGS, columnsRenderer.settings);
				}
			}
		});
		verticalBarFinder = WRLogVerticalBarFinder.build(tableComposite, tablePart);
		tablePart.addSearchResultListener(new WRLogTablePart.ISearchLogEventResultListener() {
			public void searchResultChanged(WRLogTablePart.SearchLogEventResult oldSearchResult,
					WRLogTablePart.SearchLogEventResult newSearchResult) {
				repaint();
			}
		});
		// Starts from an empty list, so the table has input before any file is read.
		tablePart.setEvents(new ArrayList<LogEvent>(), false);
		refresh(true, false, WRLogTablePart.RefreshEventType.START, null);
		return composite;
	}

	/** Refreshes the table and shows the count of the events of each level on its filter. */
	private void refresh(boolean recomputeInput, boolean reloadingSameLogFile,
			WRLogTablePart.RefreshEventType type, Set<LogGroup> removedGroups) {
		if (tablePart == null) {
			return;
		}
		Map<Level, MutableInt> counts = tablePart.refresh(recomputeInput, reloadingSameLogFile, type, removedGroups);
		for (Map.Entry<Level, Button> entry : levelButtons.entrySet()) {
			// A null map of counts, or a level with no events, shows 0. Example: three WARN events
			// give "WARN (3)".
			MutableInt count = counts == null ? null : counts.get(entry.getKey());
			entry.getValue().setText(entry.getKey() + " (" + (count == null ? 0 : count.intValue()) + ")");
		}
		if (!levelButtons.isEmpty()) {
			// All level buttons share the bar. It is laid out again because the new texts change
			// the buttons' widths.
			levelButtons.values().iterator().next().getParent().layout();
		}
		repaint();
	}

	public void readLogFile(File file, boolean reloadingSameLogFile, boolean automatic) {
		if (tablePart == null) {
			return;
		}
		List<LogEvent> events = new ArrayList<LogEvent>();
		// A null file, a missing one, or a directory leaves the empty list, which clears the
		// table.
		if (file != null && file.isFile()) {
			try {
				Reader reader = new FileReader(file);
				try {
					events = Log4jParser.parse(reader);
				} finally {
					// Closed in finally even when parse throws. A parse failure is logged and
					// leaves the events empty.
					reader.close();
				}
			} catch (Exception e) {
				Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			}
		}
		// The events are set before the refresh, which rebuilds the input from them.
		tablePart.setEvents(events, false);
		refresh(true, reloadingSameLogFile, WRLogTablePart.RefreshEventType.CONTENT_CHANGED, null);
	}

	/** Shows every level and drops the date filters. */
	public void resetFilters() {
		if (filterSettingData == null) {
			return;
		}
		filterSettingData.reset();
		for (Button button : levelButtons.values()) {
			// reset only changes the data, so the boxes are checked by hand; this fires no
			// selection events.
			button.setSelection(true);
		}
		refresh(false, true, WRLogTablePart.RefreshEventType.LEVEL_FILTER_CHANGED, null);
	}

	/** Selects the next event whose columns match the text (a regular expression when regex). */
	public void find(String text, Set<LogColumn> columns, boolean regex) {
		if (tablePart != null) {
			// Shows the request in the search bar. This search always runs forward and only over
			// the given columns, while the bar's buttons search all columns.
			finder.setText(text, regex);
			tablePart.find(new LogTableSearchPattern(text, regex, columns, true));
		}
	}

	/** Redraws the marks of the search hits. */
	public void repaint() {
		// The bar may already be disposed while the viewer is still alive.
		if (verticalBarFinder != null && !verticalBarFinder.getBar().isDisposed()) {
			verticalBarFinder.updateVerticalBar();
			verticalBarFinder.getBar().redraw();
		}
	}

	public void notifyWebProjectChanged() {
		if (tablePart != null) {
			// Rebuilds the rows for the new project without reloading the events.
			refresh(false, true, WRLogTablePart.RefreshEventType.CONTENT_CHANGED, null);
		}
	}

	public IFindReplaceTarget getFindReplaceTarget() {
		return null;
	}

	public void setFocus() {
		if (tablePart != null && tablePart.getTreeViewer() != null) {
			tablePart.getTreeViewer().getTree().setFocus();
		}
	}

	@Override
	protected void doDispose() {
		if (tablePart != null) {
			tablePart.dispose();
			// Setting tablePart to null turns later refresh, readLogFile, find and setFocus calls
			// into no-ops.
			tablePart = null;
		}
		// Setting verticalBarFinder to null turns repaint into a no-op.
		verticalBarFinder = null;
	}
}
