package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.Log4jParser.LogEvent;
import com.cyderex.commons.startup.commons.UnmodifiablePair;
import com.cyderex.ide.ui.viewers.WRLogTablePart.TContainer;
import com.cyderex.ide.ui.viewers.WRLogTablePart.TEvent;
import com.cyderex.ide.ui.viewers.WRLogTablePart.TExtraMsg;
import com.cyderex.ide.ui.viewers.WRLogTablePart.TRoot;
import com.cyderex.ide.ui.viewers.WRLogTablePart.TRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.log4j.Level;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * The tree table of the log events (TRoot as input; groups, events and their extra lines as rows).
 * Its content provider shows the rows the filters let through, sorted as the root says.
 */
public abstract class AbstractWRLogTreeTableViewer extends TreeViewer {

	/**
	 * Children of a row: those that pass the level and date filters (a group when one of its
	 * events does), groups by label, events by the sorting column of the root. The children and
	 * the list of the shown events are cached until resetCache.
	 */
	public static class AbstractWRLogTreeTableContentProvider implements ITreeContentProvider {

		private final WRLogTablePart logTablePart;

		private final Map<TRow, TRow[]> filteredChildren = new HashMap<TRow, TRow[]>();

		private Map<Integer, TEvent> tEventsById;

		private TRoot root;

		/** The shown events in the order of the tree (see ShownLogEventsUpdater). */
		volatile List<LogEvent> shownLogEvents;

		protected AbstractWRLogTreeTableContentProvider(WRLogTablePart logTablePart) {
			this.logTablePart = logTablePart;
		}

		final WRLogTablePart getLogTablePart() {
			return logTablePart;
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			root = newInput instanceof TRoot ? (TRoot) newInput : null;
			resetCache();
		}

		public void dispose() {
			resetCache();
		}

		/** Forgets the filtered and sorted rows (after a change of the filters, sorting or input). */
		public final void resetCache() {
			filteredChildren.clear();
			tEventsById = null;
			shownLogEvents = null;
		}

		public Object[] getElements(Object inputElement) {
			return getFilteredChildren(inputElement);
		}

		public Object[] getChildren(Object parentElement) {
			return getFilteredChildren(parentElement);
		}

		public Object getParent(Object element) {
			return element instanceof TRow && !(element instanceof TRoot) ? ((TRow) element).getParent() : null;
		}

		public boolean hasChildren(Object element) {
			return getFilteredChildren(element).length > 0;
		}

		final TRow[] getFilteredChildren(Object element) {
			if (!(element instanceof TRow)) {
				return new TRow[0];
			}
			TRow row = (TRow) element;
			TRow[] children = filteredChildren.get(row);
			if (children == null) {
				List<TRow> containers = new ArrayList<TRow>();
				List<TRow> events = new ArrayList<TRow>();
				List<TRow> others = new ArrayList<TRow>();
				for (TRow child : row.getChildren()) {
					if (!canBeShown(child)) {
						continue;
					}
					if (child instanceof TContainer) {
						containers.add(child);
					} else if (child instanceof TEvent) {
						events.add(child);
					} else {
						others.add(child);
					}
				}
				TRoot tRoot = row.getRoot();
				if (row.isSortable() && tRoot != null) {
					WRLogTableViewer.LogColumn column = tRoot.getSorterLogColumn();
					Collections.sort(containers, new TreeRowTextComparator(this, column));
					Collections.sort(events, new LogRowComparator(this, column,
							tRoot.getSortingDirection() == SWT.UP ? 1 : -1));
				}
				containers.addAll(events);
				containers.addAll(others);
				children = containers.toArray(new TRow[containers.size()]);
				filteredChildren.put(row, children);
			}
			return children;
		}

		/** An event passing the filters, a group holding one, or an extra line of a shown event. */
		final boolean canBeShown(TRow row) {
			if (row instanceof TEvent) {
				WRLogTableViewer.FilterSettingData filter = logTablePart.getFilterSettingData();
				return filter == null || filter.accept(((TEvent) row).logEvent);
			}
			if (row instanceof TExtraMsg) {
				return canBeShown(((TExtraMsg) row).tEvent);
			}
			for (TRow child : row.getChildren()) {
				if (canBeShown(child)) {
					return true;
				}
			}
			return false;
		}

		/** The row of the event with the id, null when there is none. */
		final TEvent getTEventById(int id) {
			if (tEventsById == null) {
				tEventsById = new HashMap<Integer, TEvent>();
				if (root != null) {
					collectTEvents(root);
				}
			}
			return tEventsById.get(id);
		}

		private void collectTEvents(TRow row) {
			for (TRow child : row.getChildren()) {
				if (child instanceof TEvent) {
					tEventsById.put(((TEvent) child).logEvent.id, (TEvent) child);
				} else if (child instanceof TContainer) {
					collectTEvents(child);
				}
			}
		}

		/** The events of each level among those passing the date filters. */
		final Map<Level, MutableInt> getEventsCountByLevel() {
			Map<Level, MutableInt> counts = new LinkedHashMap<Level, MutableInt>();
			WRLogTableViewer.FilterSettingData filter = logTablePart.getFilterSettingData();
			for (LogEvent logEvent : logTablePart.getEvents()) {
				if (filter != null && !filter.acceptDate(logEvent)) {
					continue;
				}
				MutableInt count = counts.get(logEvent.getLevel());
				if (count == null) {
					counts.put(logEvent.getLevel(), new MutableInt(1));
				} else {
					count.increment();
				}
			}
			return counts;
		}

		/** The shown events, in the order of the tree. */
		final List<LogEvent> computeShownLogEvents() {
			List<LogEvent> events = new ArrayList<LogEvent>();
			if (root != null) {
				collectShownEvents(root, events);
			}
			return Collections.unmodifiableList(events);
		}

		private void collectShownEvents(TRow row, List<LogEvent> events) {
			for (TRow child : getFilteredChildren(row)) {
				if (child instanceof TEvent) {
					events.add(((TEvent) child).logEvent);
				} else if (child instanceof TContainer) {
					collectShownEvents(child, events);
				}
			}
		}

		final List<LogEvent> getShownLogEvents() {
			if (shownLogEvents == null) {
				new ShownLogEventsUpdater(this).run();
			}
			return shownLogEvents;
		}

		/** The first shown event (the last when not next), null when none is shown. */
		final LogEvent getShownEvent(boolean next) {
			List<LogEvent> events = getShownLogEvents();
			return events.isEmpty() ? null : events.get(next ? 0 : events.size() - 1);
		}

		/**
		 * The shown event after (before) the given one, going round at the ends; second tells
		 * whether it went round.
		 */
		final UnmodifiablePair<LogEvent, Boolean> getNextEvent(LogEvent logEvent, boolean next) {
			List<LogEvent> events = getShownLogEvents();
			if (events.isEmpty()) {
				return new UnmodifiablePair<LogEvent, Boolean>(null, Boolean.FALSE);
			}
			int index = events.indexOf(logEvent) + (next ? 1 : -1);
			boolean reversed = index < 0 || index >= events.size();
			index = (index + events.size()) % events.size();
			return new UnmodifiablePair<LogEvent, Boolean>(events.get(index), Boolean.valueOf(reversed));
		}
	}

	protected AbstractWRLogTreeTableViewer(Composite parent, int style) {
		super(parent, style | SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		getTree().setHeaderVisible(true);
		getTree().setLinesVisible(true);
	}

	/** The content provider of the rows of the part. */
	public AbstractWRLogTreeTableContentProvider createContentProvider(WRLogTablePart logTablePart) {
		return new AbstractWRLogTreeTableContentProvider(logTablePart);
	}

	/** Paths given from the root row (as TEvent.computeTreePath makes them) are taken from below it. */
	@Override
	public void setSelection(ISelection selection, boolean reveal) {
		if (selection instanceof ITreeSelection && getInput() != null) {
			TreePath[] paths = ((ITreeSelection) selection).getPaths();
			TreePath[] newPaths = new TreePath[paths.length];
			for (int i = 0; i < paths.length; i++) {
				TreePath path = paths[i];
				if (path.getSegmentCount() > 1 && path.getFirstSegment() == getInput()) {
					Object[] segments = new Object[path.getSegmentCount() - 1];
					for (int j = 0; j < segments.length; j++) {
						segments[j] = path.getSegment(j + 1);
					}
					path = new TreePath(segments);
				}
				newPaths[i] = path;
			}
			selection = new TreeSelection(newPaths);
		}
		super.setSelection(selection, reveal);
	}
}
