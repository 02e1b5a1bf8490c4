/*
 * Builds and drives a tree-table view of parsed log4j events. Events become a row model (TRoot,
 * TContainer, TEvent, TExtraMsg), are optionally nested into containers by column values or by
 * model id paths, and are shown through a JFace tree viewer with its own label provider, HTML
 * tooltips, header sorting, text search and a context menu. A caller creates the widgets with
 * createControl, supplies filter, group and date settings, passes events with setEvents, then
 * calls refresh. Refresh rebuilds the model when asked, then reapplies sort, column widths and the
 * previous selection. Column layout round-trips through a 'NAME=width|NAME=width' settings string
 * via ColumnsRenderer, and changes are reported to column, selection, visibility and search
 * listeners.
 */
package com.cyderex.ide.ui.viewers;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.Log4jParser;
import com.cyderex.commons.mf.Log4jParser.LogEvent;
import com.cyderex.commons.mf.Log4jParser.SpecialModelId;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.dialogs.SimpleTreeTableViewer;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.views.properties.tabbed.VirtualToolTipFactory;
import com.cyderex.commons.startup.commons.UnmodifiablePair;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.editors.AbstractWebMLSelectionHandler;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.viewers.AbstractWRLogTreeTableViewer.AbstractWRLogTreeTableContentProvider;
import com.cyderex.ide.ui.viewers.WRLogTableFinder.LogTableSearchPattern;
import com.cyderex.ide.ui.viewers.WRLogTableGroupsPart.LogGroup;
import com.cyderex.ide.ui.viewers.WRLogTableViewer.FilterSettingData;
import com.cyderex.ide.ui.viewers.WRLogTableViewer.GroupSettingData;
import com.cyderex.ide.ui.viewers.WRLogTableViewer.LogColumn;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.log4j.Level;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Owns the tree viewer, the row model given to it as input, column state and menu actions. The
 * setters for filter, group and date settings must run before refresh uses them. After dispose
 * drops every reference, the part cannot be used again.
 */
public class WRLogTablePart {

	/**
	 * Reason passed to refresh. DATE_FILTER_CHANGED and LEVEL_FILTER_CHANGED skip recomputing
	 * column properties. GROUPING_CHANGED together with removed groups restores the widths of the
	 * columns those groups had hidden.
	 */
	public enum RefreshEventType {
		START, CLEAR, CONTENT_CHANGED, DATE_FILTER_CHANGED, LEVEL_FILTER_CHANGED, GROUPING_CHANGED
	}

	/**
	 * Row of the tree model. Any row reaches its TRoot by following getParent until the parent is
	 * null.
	 */
	static interface TRow {

		TRow getParent();

		List<? extends TRow> getChildren();

		TRoot getRoot();

		/**
		 * Reports the flag set through setSortable; rows built by createTContainersForModelColumn,
		 * and their parent, are marked false.
		 */
		boolean isSortable();
	}

	/**
	 * Marker for rows that may sit directly in a TContainer's children list: containers and
	 * events, but never extra message lines.
	 */
	private static interface TContainerChild extends TRow {
	}

	/**
	 * Base row holding the sortable flag, which is true unless cleared, and identity equality.
	 */
	private abstract static class AbstractTRow implements TRow {

		private boolean sortable = true;

		@Override
		public final boolean isSortable() {
			return sortable;
		}

		public final void setSortable(boolean sortable) {
			this.sortable = sortable;
		}

		/**
		 * Equality is final and identity-based, so two rows for the same event or label stay
		 * distinct under the viewer's hash lookup. A rebuilt model never matches rows of an older
		 * one, which is why selection is restored by event id rather than by row.
		 */
		@Override
		public final boolean equals(Object obj) {
			return super.equals(obj);
		}

		@Override
		public final int hashCode() {
			return super.hashCode();
		}

		/**
		 * Walks up the parents and stops at the TRoot, whose getParent returns null; a chain that
		 * ends without a TRoot yields null.
		 */
		@Override
		public final TRoot getRoot() {
			for (TRow p = this; p != null; p = p.getParent()) {
				if (p instanceof TRoot) {
					return (TRoot) p;
				}
			}
			return null;
		}

	}

	/**
	 * Bucket key for one event in one LogGroup: the ordered values of every column of that group.
	 * Equal value lists mean the same bucket in createTContainers.
	 */
	private static class WrapperGroupingValues {

		private static final String LABELS_SEPARATOR = " ";

		private final String label;

		private String fToString;

		private final List<AbstractWrapperGroupingValue<?>> values;

		public WrapperGroupingValues(List<AbstractWrapperGroupingValue<?>> values) {
			Assert.isNotNull(values);
			this.values = values;
			this.label = createLabel();
		}

		/**
		 * Joins value labels with one space. For example, values labelled 'main' and 'org.x' give
		 * 'main org.x', and an empty list gives an empty label. Called from the constructor, so
		 * overrides must not rely on subclass fields.
		 */
		protected String createLabel() {
			if (values == null || values.isEmpty()) {
				return "";
			} else if (values.size() == 1) {
				return values.iterator().next().getLabel();
			} else {
				StringBuilder sb = new StringBuilder();
				for (Iterator<AbstractWrapperGroupingValue<?>> it = values
						.iterator(); it.hasNext();) {
					AbstractWrapperGroupingValue<?> value = it.next();
					sb.append(value.getLabel());
					if (it.hasNext()) {
						sb.append(LABELS_SEPARATOR);
					}
				}
				return sb.toString();
			}
		}

		public final String getLabel() {
			return label;
		}

		/**
		 * The hash depends only on the runtime class, so all instances of one class hash alike and
		 * HashMap lookups in createTContainers are settled by equals on the value lists.
		 */
		@Override
		public final int hashCode() {
			return getClass().hashCode();
		}

		/**
		 * Requires the exact same class, so the anonymous TRoot instance never equals a plain
		 * instance, even one with an equally empty list.
		 */
		@Override
		public final boolean equals(Object obj) {
			if (!(obj instanceof WrapperGroupingValues))  {
				return false;
			} else if (getClass() != obj.getClass()) {
				return false;
			} else {
				return ObjectUtils.equals(values, ((WrapperGroupingValues) obj).values);
			}
		}

		/**
		 * Built on first use and cached, since the label never changes after construction.
		 */
		@Override
		public String toString() {
			if (fToString == null) {
				fToString = getClass().getSimpleName() + "( " + getLabel()
						+ ")";
			}
			return fToString;
		}

	}

	/**
	 * Wraps one column value of one event. Equality is by concrete subclass plus content, so a
	 * String wrapper and an Integer wrapper never match.
	 */
	private static abstract class AbstractWrapperGroupingValue<A> {

		private final A content;

		private final int fHashCode;

		private String fToString;

		private final String label;

		/**
		 * content is assigned before computeLabel runs, so subclass overrides called from here can
		 * already read getContent. The hash is fixed at construction from the class and the
		 * content.
		 */
		public AbstractWrapperGroupingValue(A content) {
			this.content = content;
			this.fHashCode = getClass().hashCode() ^ ObjectUtils.hashCode(content);
			this.label = computeLabel();
		}

		public final A getContent() {
			return content;
		}

		protected abstract String computeLabel();

		public final String getLabel() {
			return label;
		}

		@Override
		public final boolean equals(Object obj) {
			if (!(obj instanceof AbstractWrapperGroupingValue)) {
				return false;
			} else if (obj.getClass() != getClass()) {
				return false;
			} else {
				AbstractWrapperGroupingValue<?> other = (AbstractWrapperGroupingValue<?>) obj;
				return ObjectUtils.equals(content, other.content);
			}
		}

		@Override
		public final int hashCode() {
			return fHashCode;
		}

		@Override
		public final String toString() {
			if (fToString == null) {
				fToString = getClass().getSimpleName() + "( " + content + ")";
			}
			return fToString;
		}

	}

	private static final class IntegerValueForGrouping extends
			AbstractWrapperGroupingValue<Integer> {

		public IntegerValueForGrouping(Integer content) {
			super(content);
		}

		@Override
		protected String computeLabel() {
			// Decimal text of the line number.
			return Integer.toString(getContent());
		}

	}

	private static final class StringValueForGrouping extends
			AbstractWrapperGroupingValue<String> {

		/**
		 * Null content becomes an empty string before reaching the base class, so content and
		 * label are never null.
		 */
		public StringValueForGrouping(String content) {
			super(StringUtils.defaultString(content));
		}

		@Override
		protected String computeLabel() {
			return getContent();
		}
	}

	/**
	 * Row passed to the viewer as input. It holds the top-level children, the number of non-empty
	 * groups the tree was built with, and the sort column and direction exposed through
	 * getSorterLogColumn and getSortingDirection.
	 */
	static final class TRoot extends TContainer {

		/**
		 * Shared grouping values with an empty value list; the label is overridden to the class
		 * simple name.
		 */
		private static final WrapperGroupingValues GROUPING_VALUES = new WrapperGroupingValues(new ArrayList<AbstractWrapperGroupingValue<?>>()) {

			@Override
			protected String createLabel() {
				return TRoot.class.getSimpleName();
			};

		};

		/**
		 * Default sort is ROW_ID ascending. sortByTreeColumn also falls back to it when no column
		 * is sorted.
		 */
		private static final LogColumn PREFERRED_SORTING_LOG_COLUMN = LogColumn.ROW_ID;
		private static final int PREFERRED_SORTING_DIRECTION = SWT.UP;

		private LogColumn sorterLogColumn = PREFERRED_SORTING_LOG_COLUMN;

		private int sortingDirection = PREFERRED_SORTING_DIRECTION;

		private int logGroupsCounter;

		/**
		 * Passes null parent and data; getParent is overridden below, so the non-null assertion in
		 * TContainer never runs for the root.
		 */
		protected TRoot() {
			super(null, GROUPING_VALUES, null);
			setLogGroupsCounter(0);
		}

		private void setLogGroupsCounter(int logGroupsCounter) {
			this.logGroupsCounter = logGroupsCounter;
		}

		final int getLogGroupsCounter() {
			return logGroupsCounter;
		}

		@Override
		public TRow getParent() {
			return null;
		}

		/**
		 * Called by sortByTreeColumn. The column must be non-null and the direction either SWT.UP
		 * or SWT.DOWN, otherwise the assertions fail.
		 */
		public void setSorter(LogColumn sorterLogColumn, int sortingDirection) {
			this.sorterLogColumn = sorterLogColumn;
			Assert.isNotNull(this.sorterLogColumn);
			this.sortingDirection = sortingDirection;
			Assert.isTrue(this.sortingDirection == SWT.UP
					|| this.sortingDirection == SWT.DOWN,
					"Invalid sorting direction " + sortingDirection);
		}

		protected final LogColumn getSorterLogColumn() {
			return this.sorterLogColumn;
		}

		protected final int getSortingDirection() {
			return this.sortingDirection;
		}

	}

	/**
	 * Grouping row. children holds sub-containers or events. events lists events beneath it and is
	 * filled by createTContainers or fixEvents. data is a model id for containers built from model
	 * paths, and null for column-value groups.
	 */
	static class TContainer extends AbstractTRow implements TContainerChild {

		final List<TContainerChild> children = new ArrayList<TContainerChild>();

		final List<LogEvent> events = new ArrayList<LogEvent>();

		private final String data;

		private final TRow parent;

		private final WrapperGroupingValues groupingValues;

		protected TContainer(TRow parent,
				WrapperGroupingValues groupingValues, String data) {
			super();
			this.parent = parent;
			this.groupingValues = groupingValues;
			this.data = data;

		}

		public String getLabel() {
			return groupingValues.getLabel();
		}

		/**
		 * Every non-root container is built with a parent; TRoot overrides this to return null.
		 */
		@Override
		public TRow getParent() {
			Assert.isNotNull(parent);
			return parent;
		}

		@Override
		public final List<? extends TRow> getChildren() {
			return Collections.unmodifiableList(children);
		}

		@Override
		public final String toString() {
			return getLabel();
		}

		/**
		 * Collects events depth-first in child order, recursing into sub-containers. For a root
		 * with children [C1{e1, e2}, e3] the result is [e1, e2, e3].
		 */
		public final List<LogEvent> getTreeEvents() {
			List<LogEvent> list = new ArrayList<LogEvent>();
			for (TRow child : getChildren()) {
				if (child instanceof TContainer) {
					list.addAll(((TContainer) child).getTreeEvents());
				} else if (child instanceof TEvent) {
					list.add(((TEvent) child).logEvent);
				}
			}
			return list;
		}

	}

	/**
	 * Row for one log event; its children are the event's extra lines.
	 */
	static final class TEvent extends AbstractTRow implements TContainerChild {

		private final List<TExtraMsg> tExtraMsgList = new ArrayList<TExtraMsg>();

		final LogEvent logEvent;

		private final TRow parent;

		protected TEvent(TRow parent, LogEvent logEvent) {
			super();

			Assert.isNotNull(logEvent);
			this.logEvent = logEvent;

			Assert.isNotNull(parent);
			this.parent = parent;

			// Creates one TExtraMsg per extra line, and only the final one gets isLastLine. Three
			// extra lines give the flags false, false, true; the custom painter reads them to
			// decide where bottom grid lines go.
			for (Iterator<String> i = logEvent.getOtherLines().iterator(); i
					.hasNext();) {
				String line = i.next();
				TExtraMsg tExtraMsg = new TExtraMsg(this, line, !i.hasNext());
				tExtraMsgList.add(tExtraMsg);
			}
		}

		/**
		 * Builds the path from the root down to this event by prepending each ancestor. An event
		 * two groups deep gives [TRoot, group, subgroup, event], the form TreeSelection needs.
		 */
		public TreePath computeTreePath() {
			List<TRow> segments = new ArrayList<TRow>();
			for (TRow tRow = this; tRow != null; tRow = tRow.getParent()) {
				segments.add(0, tRow);
			}
			return new TreePath(segments.toArray(new TRow[0]));
		}

		@Override
		public TRow getParent() {
			return parent;
		}

		@Override
		public List<? extends TRow> getChildren() {
			return Collections.unmodifiableList(tExtraMsgList);
		}

		@Override
		public String toString() {
			return "" + logEvent;
		}

	}

	/**
	 * Leaf row holding one continuation line of its event; a null line is stored as empty text.
	 */
	static final class TExtraMsg extends AbstractTRow implements TRow {

		public final TEvent tEvent;

		public final String line;

		public final boolean isLastLine;

		protected TExtraMsg(TEvent tEvent, String line, boolean isLastLine) {
			super();
			this.tEvent = tEvent;
			this.line = StringUtils.defaultString(line);
			Assert.isNotNull(this.tEvent);
			this.isLastLine = isLastLine;
		}

		@Override
		public TRow getParent() {
			return tEvent;
		}

		@Override
		public List<? extends TRow> getChildren() {
			return Collections.emptyList();
		}

	}

	/**
	 * Supplies text, colours and images for every row type. Column indexes from the viewer are
	 * creation indexes, mapped to a LogColumn through the data createTreeColumns stores on each
	 * TreeColumn.
	 */
	static class _LabelProvider extends LabelProvider implements
			IColorProvider, ITableLabelProvider {

		/**
		 * Level colours: info rows keep the default background (null), warnings get yellow, errors
		 * and above get red, and all foregrounds are black.
		 */
		private static final Color INFO_FG_COLOR = new Color(null, 0, 0, 0);

		private static final Color INFO_BG_COLOR = null;

		private static final Color WARNING_FG_COLOR = new Color(null, 0, 0, 0);

		private static final Color WARNING_BG_COLOR = new Color(null, 255, 255,
				0);

		private static final Color ERROR_FG_COLOR = new Color(null, 0, 0, 0);

		private static final Color ERROR_BG_COLOR = new Color(null, 255, 70, 70);

		private static final Color LINE_GRID_COLOR = new Color(null, 240, 240,
				240);

		/**
		 * Only INFO, WARN and levels at or above ERROR have an icon; any other level, such as
		 * DEBUG, returns null.
		 */
		private static final Image getLevelImage(Level level) {
			if (level == Level.INFO) {
				return MFImages.get(MFImages.Key.INFO_OBJ);
			} else if (level == Level.WARN) {
				return MFImages.get(MFImages.Key.WARNING_OBJ);
			} else if (level.isGreaterOrEqual(Level.ERROR)) {
				return MFImages.get(MFImages.Key.ERROR_OBJ);
			}
			return null;
		}

		private WRLogTablePart logTablePart;

		public _LabelProvider(WRLogTablePart logTablePart) {
			this.logTablePart = logTablePart;
			Assert.isNotNull(this.logTablePart);

		}

		private LogColumn getLogColumn(int columnIndex) {
			// Reads the LogColumn attached by createTreeColumns to the column at this creation
			// index.
			TreeColumn column = logTablePart.treeViewer.getTree().getColumn(
					columnIndex);
			return (LogColumn) column.getData(LOG_COLUMN_DATA_KEY);
		}

		/**
		 * Returns the position of the given column in the current display order.
		 */
		private int getVisibleColumnIndex(int columnIndex) {
			Tree tree = logTablePart.treeViewer.getTree();
			// Example: with the display order [2, 0, 1], column 0 is shown second, so 1 is
			// returned. An index absent from the order throws.
			int[] orderList = tree.getColumnOrder();
			for (int i = 0; i < orderList.length; i++) {
				if (orderList[i] == columnIndex) {
					return i;
				}
			}
			throw new RuntimeException("Visible column index not found for column " + columnIndex);
		}


		/**
		 * After dispose, every provider method that calls checkNoDisposed fails its assertion.
		 */
		@Override
		public void dispose() {
			super.dispose();
			logTablePart = null;
		}

		private void checkNoDisposed() {
			Assert.isNotNull(logTablePart, "Disposed");
		}

		@Override
		public Color getForeground(Object element) {
			checkNoDisposed();

			// Only event rows get level colours; containers and extra lines use the tree defaults.
			if (element instanceof TEvent) {
				TEvent tEvent = (TEvent) element;
				Level level = tEvent.logEvent.getLevel();
				if (level == Level.INFO) {
					return INFO_FG_COLOR;
				} else if (level == Level.WARN) {
					return WARNING_FG_COLOR;
				} else if (level.isGreaterOrEqual(Level.ERROR)) {
					return ERROR_FG_COLOR;
				}
			}
			return null;
		}

		@Override
		public Color getBackground(Object element) {
			checkNoDisposed();
			if (element instanceof TEvent) {
				TEvent tEvent = (TEvent) element;
				Level level = tEvent.logEvent.getLevel();
				if (level == Level.INFO) {
					return INFO_BG_COLOR;
				} else if (level == Level.WARN) {
					return WARNING_BG_COLOR;
				} else if (level.isGreaterOrEqual(Level.ERROR)) {
					return ERROR_BG_COLOR;
				}
			}
			return null;
		}

		/**
		 * Turns what getModelElement returned into an icon: the element image, a generic image for
		 * a class, or the image itself.
		 */
		private Image getModelImage(Object obj) {
			if (obj instanceof IMFElement) {
				return WebMLElementLabelProvider.INSTANCE.getImage(obj);
			} else if (obj instanceof Class<?>) {
				return WebMLElementLabelProvider.INSTANCE.getGenericImage(obj);
			} else if (obj instanceof Image) {
				return (Image) obj;
			} else {
				return null;
			}
		}

		/**
		 * Shows an icon only in the leftmost displayed column. Containers show their model icon.
		 * Events and their extra lines show the found marker when the event is in the current
		 * search result. Any failure is logged and yields no image.
		 */
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			try {
				// Converts the creation index into a display position, so the icon follows
				// whichever column the user dragged to the left edge.
				columnIndex = getVisibleColumnIndex(columnIndex);
				
				if (columnIndex != 0) {
					return null;
				}
				
				if (element instanceof TContainer) {
					Object obj = getModelElement(((TContainer) element).data);
					return getModelImage(obj);
				}
				
				TEvent tEvent = null;
				
				if (element instanceof TExtraMsg) {
					element = ((TExtraMsg) element).tEvent;
				}
				
				if (element instanceof TEvent) {
					tEvent = (TEvent) element;
				}
								
				if (tEvent == null) {
					return null;
				}
				
				SearchLogEventResult searchResult = logTablePart
						.getSearchResult();
				if (searchResult == null) {
					return null;
				} else {
					if (searchResult.contains(tEvent.logEvent)) {
						return MFImages
								.get(MFImages.Key.LOG_EVENT_FOUND);
					} else {
						return null;
					}
				}
			} catch (Throwable exception) {
				Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
				return null;
			}
		}
		
		@Override
		public String getColumnText(Object element, int columnIndex) {
			// With custom painting on, containers return a blank cell so the paint listener can
			// draw their label across the row.
			if (USE_CUSTOM_PAINTING && element instanceof TContainer) {
				return " ";
			} else if (element instanceof TRow) {
				return computeText((TRow) element, columnIndex);
			} else {
				return "";
			}
		}

		/**
		 * Also called by tooltips and by the paint listener with index 0, which always means the
		 * first created column.
		 */
		final String computeText(TRow element, int columnIndex) {
			checkNoDisposed();

			LogColumn logColumn = getLogColumn(columnIndex);

			if (element instanceof TEvent) {
				TEvent tEvent = (TEvent) element;
				if (LogColumn.ROW_ID == logColumn) {
					return tEvent.logEvent.idAsString;
				} else if (LogColumn.TIMESTAMP == logColumn) {
					return tEvent.logEvent.getTimeStampAsString();
				} else if (LogColumn.LEVEL == logColumn) {
					return tEvent.logEvent.getLevel().toString();
				} else if (LogColumn.THREAD == logColumn) {
					return tEvent.logEvent.getThreadName();
				} else if (LogColumn.CATEGORY == logColumn) {
					return tEvent.logEvent.getCategoryName();
				} else if (LogColumn.LINENUMBER == logColumn) {
					return Integer.toString(tEvent.logEvent.getLineNumber());
				} else if (LogColumn.SESSION_ID == logColumn) {
					return tEvent.logEvent.getSessionId();
				} else if (LogColumn.MODEL == logColumn) {
					return tEvent.logEvent.getModelIdsAsString();
				} else if (LogColumn.MESSAGE == logColumn) {
					return tEvent.logEvent.getMessage();
				} else {
					throw new RuntimeException("Unknown column " + logColumn
							+ " #" + columnIndex);
				}
			} else if (element instanceof TContainer) {
				// Container labels appear only in creation index 0; the other cells stay empty.
				if (columnIndex != 0) {
					return null;
				} else {
					// Builds text such as 'Page [id]  (3 elements    2 sub-models)'. The count
					// covers the children the content provider lets through its filters.
					// Sub-models counts only child containers built from model ids (non-null
					// data). A single child gives '(1 element)' with no sub-model part.
					StringBuilder sb = new StringBuilder();
					{
						TContainer tContainer = (TContainer) element;
						Object obj = getModelElement(((TContainer) element).data);
						sb.append(getModelText(obj, tContainer.getLabel()));
					}
					{
						TRow[] children = logTablePart.treeContentProvider
								.getFilteredChildren(element);
						int subContainersCount = 0;
						for (TRow tRow : children) {
							if (tRow instanceof TContainer
									&& ((TContainer) tRow).data != null) {
								subContainersCount++;
							}
						}

						int length = children.length;
						sb.append("  (");
						sb.append(length);
						sb.append(" element");
						sb.append(length == 1 ? "" : "s");
						sb.append((subContainersCount > 0 ? "    "
								+ subContainersCount + " sub-models" : ""));
						sb.append(")");
					}
					return sb.toString();
				}
			} else if (element instanceof TExtraMsg) {
				// Extra lines show text only in the MESSAGE column.
				if (LogColumn.MESSAGE != logColumn) {
					return null;
				}
				TExtraMsg tExtraMsg = (TExtraMsg) element;
				return tExtraMsg.line;
			}
			return null;
		}

		/**
		 * An element gets its viewer text plus the group label in brackets when that label is
		 * non-empty. Anything else, including a null obj, returns the label, which may itself be
		 * null.
		 */
		private String getModelText(Object obj, String defaultLabel) {
			if (obj instanceof IMFElement) {
				StringBuilder sbModel = new StringBuilder(
						String.valueOf(WebMLElementLabelProvider.INSTANCE.getText(obj)));
				sbModel.append(Strings.isNullOrEmpty(defaultLabel) ? "" : " ["
						+ defaultLabel + "]");
				return sbModel.toString();
			} else {
				return defaultLabel;
			}
		}


		/**
		 * Maps a container's data to something with an icon. Special ids map to an image or an
		 * interface class. Other ids are resolved through the project, and the element is returned
		 * only when exactly one id matches. Any exception, such as a missing project, yields null.
		 */
		private Object getModelElement(String data) {
			try {
				if (data == null) {
					return null;
				} else if (data.equals(SpecialModelId.QUARTZ.id)) {
					return WebMLImages.QUARTZ.get();
				} else if (data.equals(SpecialModelId.MODEL.id)) {
					return IWebProject.class;
				} else if (data.equals(SpecialModelId.I18N.id)) {
					return ILocale.class;
				}

				IWebProject webProject = logTablePart.wrLogTableViewer
						.getLogView().getWebProject();
				Set<String> ids = webProject.getIdsByFinalId(data);
				if (ids == null || ids.isEmpty()) {
					return null;
				} else {
					String mfElementId = ids.iterator().next();
					IMFElement mfElement = webProject.getElementById(mfElementId);
					if (mfElement == null) {
						return null;
					} else if (ids.size() != 1) {
						mfElement.getPublicType();
						return null;
					} else {
						return mfElement;
					}
				}
			} catch (Throwable e) {
				return null;
			}
		}
		
		
		
	}

	/**
	 * One entry of the settings string: the column, its width clamped at zero, and the
	 * 'NAME=width' text, which keeps the width as given.
	 */
	public static final class ColumnRenderer {

		public final LogColumn logColumn;

		public final int width;
		
		public final String setting;
		
		private ColumnRenderer(LogColumn logColumn) {
			this(logColumn, logColumn.preferredWidth);
		}
		
		private ColumnRenderer(LogColumn logColumn, int width) {
			this.logColumn = logColumn;
			Assert.isNotNull(this.logColumn);
			
			this.width = Math.max(width, 0);
			
			this.setting = logColumn.name() + "=" + width;
		}

	}

	/**
	 * Ordered column list plus its '|'-joined settings text, parsed from stored settings or
	 * captured from a live tree.
	 */
	public static final class ColumnsRenderer {
		private static final String SEP = "|";
		
		private final List<ColumnRenderer> columns = new ArrayList<ColumnRenderer>();
		public final String settings;
		
		private ColumnsRenderer(List<ColumnRenderer> columns) {
			if (columns != null) {
				this.columns.addAll(columns);
			}
			this.settings = computeSettings(this.columns);
		}
		
		/**
		 * Parses 'NAME=width' entries separated by '|'. Unknown names are dropped, and a bad width
		 * falls back to the column's preferred width. Visible columns not named in the text are
		 * appended with their preferred widths. Example: 'MESSAGE=300|FOO=5|LEVEL=x' yields
		 * MESSAGE at 300, then LEVEL at its preferred width, then the remaining visible columns.
		 */
		private ColumnsRenderer(String settings) {
			Set<LogColumn> visitedLogColumns = new HashSet<LogColumn>();

			for( String token: StringUtils.split(StringUtils.defaultString(settings), SEP)) {
				token = token.trim();
				String[] nameAndWidth = StringUtils.split(token, "=");
				LogColumn logColumn = null;
				try {
					logColumn = LogColumn.valueOf(nameAndWidth[0].trim());
				} catch (Throwable e) {
					// Unknown or blank entry: skipped
				}
				if (logColumn != null) {
					visitedLogColumns.add(logColumn);
					int width = logColumn.preferredWidth;
					try {
						width = Integer.parseInt(nameAndWidth[1].trim());
					} catch (Throwable e) {
						// Do nothing
					}
					columns.add(new ColumnRenderer(logColumn, width));
				}
			}
			
			// Appended after the parsed entries, so a settings string that omits a column still
			// creates it.
			for (LogColumn logColumn : LogColumn.getVisibleColumns()) {
				if (visitedLogColumns.contains(logColumn)) {
					continue;
				}
				columns.add(new ColumnRenderer(logColumn));
			}
			this.settings = computeSettings(columns);
		}

		/**
		 * Joins each column's 'NAME=width' text with '|'; an empty list gives an empty string.
		 */
		private static final String computeSettings(List<ColumnRenderer> columns) {
			List<String> newSettings = new ArrayList<String>();
			for(ColumnRenderer columnRenderer: columns) {
				newSettings.add(columnRenderer.setting);
			}
			return StringUtils.join(newSettings, SEP);
		}
		
		public static final ColumnsRenderer getColumnsRenderer(String settings) {
			return new ColumnsRenderer(settings);
		}
		
		/**
		 * Captures columns in creation order with their remembered widths, then re-parses the
		 * joined text, so visible columns that carry no LogColumn data are filled in as the string
		 * constructor does.
		 */
		public static final ColumnsRenderer getColumnsRenderer(Tree tree) {
			List<ColumnRenderer> columns = new ArrayList<ColumnRenderer>();
			for(TreeColumn treeColumn : tree.getColumns()) {
				LogColumn logColumn = (LogColumn) treeColumn.getData(LOG_COLUMN_DATA_KEY);
				if (logColumn != null) {
					int width = getTreeColumnWidth(treeColumn, false);
					columns.add(new ColumnRenderer(logColumn, width));
				}
			}
			return new ColumnsRenderer(computeSettings(columns));
		}
		
		/**
		 * Sets the displayed width and, when save is true, also remembers it under
		 * TREE_COLUMN_WIDTH. Settings persist the remembered value, so a column shown at 0 because
		 * it is grouped keeps the user's width.
		 */
		private static final int setTreeColumnWidth(TreeColumn treeColumn, int width, boolean save) {
			treeColumn.setWidth(width);
			if (save) {
				treeColumn.setData(TREE_COLUMN_WIDTH, width);
			}
			return width;
		}
		
		/**
		 * With current set, returns the live width. Otherwise returns the remembered width, or the
		 * live one when none was saved, never below 4; a remembered 0 returns 4.
		 */
		private static final int getTreeColumnWidth(TreeColumn treeColumn, boolean current) {
			if (current) {
				return treeColumn.getWidth();
			} else {
				Integer width = (Integer) treeColumn.getData(TREE_COLUMN_WIDTH);
				if (width == null) {
					width = treeColumn.getWidth();
				}
				return Math.max(4, width);
			}
		}
		
	}
	
	/**
	 * Header click handler on sortable columns. It sorts through executePreservingSelection so the
	 * selected events stay selected after the rebuild.
	 */
	static final class _SortListener implements Listener {

		final WRLogTablePart logTablePart;
		
		private _SortListener(WRLogTablePart logTablePart) {
			this.logTablePart = logTablePart;
			Assert.isNotNull(this.logTablePart);
		}
		
		@Override
		public void handleEvent(Event e) {
			try {
				final TreeColumn currentColumn = (TreeColumn) e.widget;
				String operationText = "Sort by column: " + (currentColumn != null ? currentColumn.getText() : "Unknown");
				Runnable runnable = new Runnable() {
					
					@Override
					public void run() {
						logTablePart.sortByTreeColumn(currentColumn, null, true);
					}
				};
				logTablePart.executePreservingSelection(operationText, runnable);
			} catch (Throwable exception) {
				Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			}
		}
	}
	
	/**
	 * Expand or collapse action whose depth follows the number of active groups set by
	 * updatePopupMenuManager.
	 */
	private final class _ExpandCollapseAction extends SimpleTreeTableViewer.ExpandCollapseAction {
		private int logGroupsCounter;

		public _ExpandCollapseAction(boolean expand) {
			super(expand, false);
			setLogGroupsCounter(0);
		}

		@Override
		public AbstractTreeViewer getViewer() {
			return WRLogTablePart.this.treeViewer;
		}
		
		private void setLogGroupsCounter(int logGroupsCounter) {
			this.logGroupsCounter = logGroupsCounter;
		}
		
		/**
		 * One level per group plus one. Two groups give 3, and a negative counter counts as 0.
		 */
		@Override
		protected int getLevels() {
			return Math.max(0, logGroupsCounter) + 1;
		}
		
		/**
		 * Starts from the viewer input (the TRoot) under a busy cursor; failures are logged, not
		 * thrown.
		 */
		@Override
		public void run() {
			try {
				BusyIndicator.showWhile(null, new Runnable() {
					
					@Override
					public void run() {
						Object node = getViewer().getInput();
						perform(node);
					}
				});
			} catch (Throwable exception) {
				Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			}
		}
	}

	public static interface ISearchLogEventResultListener {

		void searchResultChanged(SearchLogEventResult oldSearchResult,
				SearchLogEventResult newSearchResult);

	}
	
	/**
	 * Result of one search: the pattern it came from, which find compares to decide whether to
	 * reuse it, and the set of matching events.
	 */
	public static final class SearchLogEventResult {

		private final LogTableSearchPattern lastLogTableSearchPattern;

		public final Set<LogEvent> foundLogEvents;

		private SearchLogEventResult(LogTableSearchPattern lastLogTableSearchPattern,
				Set<LogEvent> foundLogEvents) {
			this.lastLogTableSearchPattern = lastLogTableSearchPattern;
			this.foundLogEvents = foundLogEvents;
			Assert.isNotNull(this.lastLogTableSearchPattern);
			Assert.isNotNull(this.foundLogEvents);
		}

		/**
		 * A null event is never contained; otherwise this is a set lookup.
		 */
		private boolean contains(LogEvent logEvent) {
			if (logEvent == null) {
				return false;
			} else {
				return foundLogEvents.contains(logEvent);
			}
		}
		
		public int getSize() {
			return foundLogEvents.size();
		}
	}

	public static interface IColumnsChangeListener {
		
		void columnsChanged(ColumnsRenderer columnsRenderer);
		
	}
	
	public static interface IColumnVisibilityListener {
		
		void columnVisibilityChanged(LogColumn logColumn, boolean isVisible);
		
	}
	
	/**
	 * Builds HTML tooltips for tree rows and places them under the hovered row.
	 */
	private static final class _ToolTipProvider implements
			VirtualToolTipFactory.ToolTipProvider {

		private final WRLogTablePart logTablePart;

		_ToolTipProvider(WRLogTablePart logTablePart) {
			Preconditions.checkNotNull(logTablePart);
			this.logTablePart = logTablePart;
		}

		/**
		 * Inserts the opening tags before the existing content and appends the closing ones, so it
		 * must run after the header content is written.
		 */
		private void wrapHeader5(StringBuffer sb) {
			sb.insert(0, "<!-- header -->\n<div style=\"display:inline;\">\n<h5>\n");
			sb.append("</h5>\n</div>\n\n");
		}

		/**
		 * Wraps the property lines in a left-indented block, in the same way as wrapHeader5.
		 */
		private void wrapIndenter(StringBuffer sb) {
			sb.insert(0, "<!-- properties -->\n<div style=\"margin:0px;padding-left:20px\">\n");
			sb.append("</div>\n\n");
		}

		private void appendIdSpan(StringBuffer sb, LogEvent logEvent) {
			sb.append("<span style=\"font-size:10px; padding-right:8px;\">[" + logEvent.idAsString + "]</span>");
		}
		
		/**
		 * The title is inserted as given; callers escape message text before passing it.
		 */
		private void appendTitleSpan(StringBuffer sb, String title) {
			sb.append("<span style=\"font-size:16px; padding-right:8px;\">" + title + "</span>\n");
		}
		
		/**
		 * The level icon is cached as a PNG named after this class and the level, so all tooltips
		 * of one level share one file. A failure only leaves out the image.
		 */
		private void appendImage(StringBuffer sb, Level level) {
			Image image = _LabelProvider.getLevelImage(level);
			String imageId = WRLogTablePart.class.getName() + '.' + level.toString();
			try {
				appendImage(sb, image, imageId, false);
			} catch (Throwable e) {
				Logs.logError(e, "Cannot append image for level " + level, WRUIPlugin.getDefault().getBundle());
			} 
		}
		
		/**
		 * Writes the image once as '<imageId>.png' in a 'temp' folder under the plugin state
		 * location, then refers to it with a file URL using forward slashes. An existing file is
		 * reused as it is. Nothing is appended when the image or the id is missing, and the stream
		 * is closed even when saving fails.
		 */
		private void appendImage(StringBuffer sb, Image image, String imageId, boolean force) throws FileNotFoundException {
			File imageFile = null;
			OutputStream outStream = null;
			if (image != null && !Strings.isNullOrEmpty(imageId)) {
				try {
					File targetDir = new File(WRUIPlugin.getDefault()
							.getStateLocation().toFile(), "temp");
					imageFile = new File(targetDir, imageId + ".png");
					if (!imageFile.exists()) {
						imageFile.getParentFile().mkdirs();
						ImageLoader imageLoader = new ImageLoader();
						imageLoader.data = new ImageData[] { image
								.getImageData() };
						outStream = new BufferedOutputStream(
								new FileOutputStream(imageFile));
						imageLoader.save(outStream, SWT.IMAGE_PNG);

					}
					sb.append("<img style=\"padding-right:4px; vertical-align:text-center;\" src=\"file:/"
							+ imageFile.getAbsolutePath().replace('\\', '/')
							+ "\"/>\n");
				} finally {
					IOUtils.closeQuietly(outStream);
				}
			}
		}
		
		private void appendPropertyName(StringBuffer sb, String name) {
			// A blank name adds no label, leaving only the value.
			if (StringUtils.isBlank(name)) {
				return;
			} else {
				sb.append("<span style=\"padding-right:4px; font-size:16px; font-weight:bold;\">" + name + ":</span>\n");
			}
		}

		/**
		 * The value is XML-escaped; the name is inserted as given.
		 */
		private void appendProperty(StringBuffer sb, String name, String value) {
			sb.append("<!-- prop." + StringUtils.defaultString(name)
					+ "-->\n<p style=\"margin:0px\">\n");
			appendPropertyName(sb, name);
			sb.append("<span style=\"font-size:16px;\">" + StringEscapeUtils.escapeXml(value) + "</span>\n");
			sb.append("</p>\n");
		}

		/**
		 * Uses the last model id of the event, the innermost one. An event with no ids adds no
		 * model line.
		 */
		private void appendModelProperty(StringBuffer sb, String label, LogEvent logEvent) {
			List<String> modelIds = logEvent.getModelIds();
			if (modelIds == null || modelIds.isEmpty()) {
				return;
			}
			
			String modelId = modelIds.get(modelIds.size() - 1);
			
			appendModelProperty(sb, label, modelId);
		}
		

		/**
		 * Adds a model line with an icon and, for project elements, a link whose href is the
		 * element's XPath; the hyperlink listener in createControl receives clicked locations.
		 * getModelText returns null unless obj is a project element, so only such elements produce
		 * a line.
		 */
		private void appendModelProperty(StringBuffer sb, String label, String modelId) {
			Object obj =logTablePart.treeLabelProvider.getModelElement(modelId);
			String text = logTablePart.treeLabelProvider.getModelText(obj, null);
			if (text == null) {
				return;
			}
			
			StringBuffer sbModel = new StringBuffer();
			String href = getModelHyperlinkRef(obj);
			boolean hasHRef = !Strings.isNullOrEmpty(href);
			
			{
				Image image = logTablePart.treeLabelProvider.getModelImage(obj);
				if (image != null) {
					try {
						String imageId = WRLogTablePart.class.getName() + '.' + modelId;
						appendImage(sbModel, image, imageId, true);
					} catch (Throwable e) {
						Logs.logError(e, "Cannot append image for model " + modelId, WRUIPlugin.getDefault().getBundle());
					} 
				}
			}
			
			if (hasHRef) {
				sbModel.append("<a href=\"" + href + "\">");
			}
			sbModel.append("<span style=\"font-size:16px;\">" + text + "</span>\n");
			if (hasHRef) {
				sbModel.append("</a>");
			}

			if (sbModel.length() > 0) {
				sb.append("<!-- prop.model -->\n<p style=\"margin:0px\">\n");
				appendPropertyName(sb, LogColumn.MODEL.label);
				sb.append(sbModel);
				sb.append("</p>\n");
			}
		}
		
		private String getModelHyperlinkRef(Object obj) {
			if (obj instanceof IMFElement) {
				return ((IMFElement) obj).getXPath();
			} else {
				return null;
			}
		}
		
		/**
		 * In simple message mode an event shows only its id and escaped message, and other rows
		 * show their column-0 text. Otherwise an extra line is shown as its event: a header with
		 * level icon, level and id, then timestamp, thread, category, line number and model, then
		 * the full message in a pre block. A container shows its model line and a count. An empty
		 * container or any other row gives no tooltip.
		 */
		@Override
		public String getToolTip(Object subject, Point pt) {
			try {
				TreeItem treeItem = (TreeItem) subject;
				if (treeItem == null) {
					return null;
				} else {
					TRow tRow = (TRow) treeItem.getData();
					
					if (logTablePart.usedSimpleMessageAppender) {
						if (tRow instanceof TEvent) {
							LogEvent logEvent = ((TEvent) tRow).logEvent;

							StringBuffer sbHeader = new StringBuffer();
							
							appendIdSpan(sbHeader, logEvent);
							appendTitleSpan(sbHeader, StringEscapeUtils.escapeXml(logEvent.getMessage()));
							wrapHeader5(sbHeader);
							
							return sbHeader.toString();
						}
						return logTablePart.treeLabelProvider.computeText(
								tRow, 0);
					}

					if (tRow instanceof TExtraMsg) {
						tRow = ((TExtraMsg) tRow).tEvent;
					}
					if (tRow instanceof TEvent) {
						LogEvent logEvent = ((TEvent) tRow).logEvent;

						StringBuffer sbHeader = new StringBuffer();
						appendImage(sbHeader, logEvent.getLevel());
						appendTitleSpan(sbHeader, logEvent.getLevel().toString());
						appendIdSpan(sbHeader, logEvent);
						wrapHeader5(sbHeader);
						
						StringBuffer sbProperties = new StringBuffer();
						appendProperty(sbProperties, LogColumn.TIMESTAMP.label, logEvent.getTimeStampAsString());
						appendProperty(sbProperties, LogColumn.THREAD.label, logEvent.getThreadName());
						appendProperty(sbProperties, LogColumn.CATEGORY .label, logEvent.getCategoryName());
						appendProperty(sbProperties, LogColumn.LINENUMBER.label, Integer.toString(logEvent.getLineNumber()));
						appendModelProperty(sbProperties, LogColumn.MODEL.label, logEvent);
						wrapIndenter(sbProperties);

						StringBuffer sbDescription = new StringBuffer();
						sbDescription.append("\n<p><pre>" + StringEscapeUtils.escapeXml(logEvent.getFullMessage()) + "</pre></p>");
						
						StringBuffer sb = new StringBuffer();
						sb.append(sbHeader);
						sb.append(sbProperties);
						sb.append(sbDescription);
						return sb.toString().trim();
					} else if (tRow instanceof TContainer) {
						TContainer tContainer = (TContainer) tRow;
						
						String name = logTablePart.treeLabelProvider.computeText(tRow, 0);
						List<? extends TRow> children = tContainer.getChildren();
						int childrenSize = children.size();
						if (childrenSize <= 0) {
							return null;
						} else {
							StringBuffer sb = new StringBuffer();

							String lastStr = "";
							
							// A container whose first child is an event takes the model from that
							// event and counts its children, for example '(3 events)'. Otherwise
							// it uses its own data and reuses the count suffix of the row text,
							// starting at the first ' ('.
							if (children.get(0) instanceof TEvent) {

								LogEvent logEvent = ((TEvent)children.get(0)).logEvent;

								appendModelProperty(sb, LogColumn.MODEL.label, logEvent);
								
								lastStr = "(" +  childrenSize + " event" + (childrenSize > 1 ? "s" : "") + ")";  
							} else {
								
								appendModelProperty(sb, LogColumn.MODEL.label, tContainer.data);

								int index = name.indexOf(" (");
								lastStr = index >= 0 ? name.substring(index) : "";
							}
							if (!StringUtils.isBlank(lastStr)) {
								sb.append(lastStr);
							}
							return sb.toString().trim();
						}
					} else{
						return null;
					}
				}
			} catch(Throwable exception) {
				Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
				return null;
			}
		}
		
		/**
		 * Hit-tests at x 0, so a pointer anywhere along a row finds that row's item whatever
		 * column it is over.
		 */
		@Override
		public Object getSubject(Control ctrl, Point pt) {
			Tree tree = (Tree) ctrl;
			pt = tree.toControl(0, pt.y);
			pt.x = 0;
			return tree.getItem(pt);
		}

		/**
		 * Places the tooltip 5 pixels left of the pointer and just below the hovered row, in
		 * display coordinates.
		 */
		@Override
		public Point getShellLocation(Point pt, Object subject) {
			Tree tree = logTablePart.treeViewer.getTree();
			TreeItem treeItem = (TreeItem) subject;
			Rectangle treeItemBounds = treeItem.getBounds();
			
			Point treeItemLocation = tree.toDisplay(treeItemBounds.x, treeItemBounds.y);
			
			return new Point(pt.x - 5, treeItemLocation.y + treeItemBounds.height);
		}

	}

	public static interface IWRLogTableSelectionChangedListener {
		
		void tableSelectionChanged(WRLogTableSelectionChangedEvent event);
		
	}
	
	/**
	 * Selected events in ascending id order without duplicates. Only event rows count, so selected
	 * containers and extra lines contribute nothing. The selection must be a StructuredSelection,
	 * or the cast fails.
	 */
	public static final class WRLogTableSelectionChangedEvent {
		
		public final List<LogEvent> selectedEvents;

		public WRLogTableSelectionChangedEvent(ISelection selection) {
			List<LogEvent> list = new ArrayList<LogEvent>();
			if (selection != null) {
				for (Iterator<?> it = ((StructuredSelection) selection)
						.iterator(); it.hasNext();) {
					Object obj = it.next();
					if (obj instanceof TEvent) {
						LogEvent logEvent = ((TEvent) obj).logEvent;
						if (logEvent != null && !list.contains(logEvent)) {
							list.add(logEvent);
						}
					}
				}
				Collections.sort(list, new Comparator<LogEvent>() {
					
					@Override
					public int compare(LogEvent o1, LogEvent o2) {
						return o1.id - o2.id;
					}
				});
			}
			selectedEvents = Collections.unmodifiableList(list);
		}

	}

	/**
	 * Menu action that copies the timestamp of the single selected event into the starting or
	 * ending date filter.
	 */
	private final class UseDateAsFilterAction extends Action {

		private final boolean asStarting;

		private Date fDate;

		public UseDateAsFilterAction(String text, boolean asStarting) {
			super(text);
			this.asStarting = asStarting;
		}

		private void setDate(Date date) {
			this.fDate = date;
		}

		private Date getDate() {
			return fDate;
		}

		/**
		 * Called just before the menu shows. The action is enabled only when exactly one row is
		 * selected, it is an event, and its timestamp date is non-null. Two selected rows or a
		 * container disable it.
		 */
		public void update() {
			StructuredSelection selection = (StructuredSelection) treeViewer
					.getSelection();
			setDate(null);

			if (selection != null && selection.size() == 1) {
				Object obj = selection.getFirstElement();
				if (obj instanceof TEvent) {
					LogEvent logEvent = ((TEvent) obj).logEvent;
					if (logEvent != null) {
						setDate(logEvent.getTimeStampDate());
					}
				}
			}

			setEnabled(getDate() != null);
		}

		/**
		 * Needs setDateFilters to have run. It uses the date stored by the last update, not the
		 * current selection.
		 */
		@Override
		public void run() {
			try {
				Date date = getDate();
				if (date == null) {
					return;
				} else {
					WRLogTableDateFilter dateFilter = asStarting ? startingDateFilter
							: endingDateFilter;
					Assert.isNotNull(dateFilter);

					dateFilter.setDate(date, true);
				}
			} catch (Throwable exception) {
				Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			}
		}
	}
	
	private final class CopyAction extends Action {
		public CopyAction() {
			super("Copy");
			ISharedImages sharedImages = PlatformUI.getWorkbench()
					.getSharedImages();
			setImageDescriptor(sharedImages
					.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
			setDisabledImageDescriptor(sharedImages
					.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
		}

		@Override
		public void run() {
			try {
				copySelectedLogEvents();
			} catch (Throwable exception) {
				Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			}
		}
		
		/**
		 * Enabled for any non-empty selection, containers included, since copying expands
		 * containers into their events.
		 */
		public void update() {
			try {
				StructuredSelection selection = (StructuredSelection) treeViewer
						.getSelection();
				this.setEnabled(selection != null && !selection.isEmpty());
			} catch (Throwable exception) {
				this.setEnabled(false);
				Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			}
			
		}
	}

	/**
	 * Restores creation order and each column's valid preferred width without touching remembered
	 * widths. doRefresh also uses it for the columns of removed groups.
	 */
	private final class ResetColumnsAction extends Action {

		public ResetColumnsAction() {
			super("Reset Columns");
		}

		/**
		 * Grouped columns, and non-id columns in simple message mode, still end up at their forced
		 * widths through computeValidTreeColumnWidth.
		 */
		private void resetColumnWidth(TreeColumn treeColumn) {
			if (treeColumn == null) {
				return;
			}
			
			LogColumn logColumn = (LogColumn) treeColumn.getData(LOG_COLUMN_DATA_KEY);

		    int width = computeValidTreeColumnWidth(treeColumn, logColumn.preferredWidth);
			ColumnsRenderer.setTreeColumnWidth(treeColumn, width, false);
		}

		@Override
		public void run() {
			try {
				Tree tree = treeViewer.getTree();
				
				TreeColumn[] columns = tree.getColumns();
				int[] columnsOrder = new int[columns.length];
				
				for (int c = 0; c < columns.length; c++) {
					TreeColumn treeColumn = columns[c];
					// The identity order [0, 1, ..., n-1] is the creation order.
					columnsOrder[c] = c;
					resetColumnWidth(treeColumn);
				}
				
				tree.setColumnOrder(columnsOrder);
			} catch (Throwable exception) {
				Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			}
		}

	}
	
	/**
	 * Check-box menu item for one column; checked means the column's width is above zero.
	 */
	private final class ToggleColumnAction extends Action {

		private final TreeColumn column;
		private final LogColumn logColumn;

		public ToggleColumnAction (TreeColumn column) {
			super(column.getText(), IAction.AS_CHECK_BOX);
			this.column = column;
			this.logColumn = (LogColumn) column.getData(LOG_COLUMN_DATA_KEY);
			checkNotNull(this.logColumn);
		}

		public void update() {
			boolean isVisible = column.getWidth() > 0;
			setChecked(isVisible);
		}

		@Override
		public void run() {
			// Only notifies listeners. The per-column visibility listener registered in
			// createControl is what changes the width.
			try {
				boolean checked = isChecked();
				notifyColumnVisibilityChanged(logColumn, checked);
			} catch (Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
		}

	}
	
	/*
	 * 
	 * 
	 * IMPLEMENTATION
	 * 
	 */

	/*
	 * Fields
	 */
	
	public static boolean DEBUG = "".equals("2");
	private static final boolean USE_CUSTOM_PAINTING = "".equals("2");
	private static final boolean USE_VIRTUAL_TREE_VIEWER = "".equals("");
	
	/**
	 * Data keys on each TreeColumn: one for the remembered width, one for its LogColumn.
	 */
	private static final String TREE_COLUMN_WIDTH = WRLogTablePart.class + ".TREE_COLUMN_WIDTH";
	private static final String LOG_COLUMN_DATA_KEY = "$LogColumn$";

	private WRLogTableViewer.FilterSettingData filterSettingData;

	private WRLogTableViewer.GroupSettingData groupSettingData;

	private AbstractWRLogTreeTableViewer treeViewer;

	private Text clipboardText;

	private MenuManager popupMenuManager;

	private ResetColumnsAction resetColumns;

	private CopyAction copyAction;

	private _ExpandCollapseAction expandAction;

	private _ExpandCollapseAction collapseAction;

	private UseDateAsFilterAction useDateAsStartingFilterAction;

	private UseDateAsFilterAction useDateAsEndingFilterAction;

	/**
	 * Comes from the viewer in createControl and is null before that.
	 */
	private AbstractWRLogTreeTableViewer.AbstractWRLogTreeTableContentProvider treeContentProvider;

	/**
	 * Created with the part so the tooltip and paint code can share its text, image and model
	 * lookup helpers.
	 */
	private _LabelProvider treeLabelProvider = new _LabelProvider(this);

	private Listener sortListener = new _SortListener(this);

	/**
	 * @see #setEvents(List, boolean)
	 */
	private List<LogEvent> events;

	/**
	 * True when events came from a simple message appender. In that mode most columns are forced
	 * to width 0, MESSAGE is widened, columns are locked, the menu is empty and tooltips are
	 * reduced.
	 */
	private boolean usedSimpleMessageAppender;
	
	/**
	 * Off while columns are created and while a width is being recorded, so the resize handler
	 * ignores widths set by code.
	 */
	private boolean enabledTreeColumnResizingManager;

	private WRLogTableDateFilter startingDateFilter;

	private WRLogTableDateFilter endingDateFilter;

	private SearchLogEventResult searchResult;

	private WRLogTableViewer wrLogTableViewer;

	/**
	 * Shares one wrapper per (content, column) pair across rebuilds; it is cleared only by
	 * dispose.
	 */
	private Map<UnmodifiablePair<Object, LogColumn>, AbstractWrapperGroupingValue<?>> columnValueForGroupingCache = new HashMap<UnmodifiablePair<Object, LogColumn>, AbstractWrapperGroupingValue<?>>();

	/**
	 * Toggles for the columns whose preferredIndex is not 0, sorted by preferredIndex.
	 */
	private final List<ToggleColumnAction> toggleColumnActions = Lists.newArrayList();
	
	
	/*
	 * Methods
	 */
	
	public WRLogTablePart(WRLogTableViewer wrLogTableViewer) {
		// Actions are created up front so the menu listener and updatePopupMenuManager can use
		// them; widgets come later in createControl.
		this.wrLogTableViewer = wrLogTableViewer;
		setUsedSimpleMessageAppender(false);
		this.setEnabledTreeColumnResizingManager(false);
		this.copyAction = new CopyAction();
		this.expandAction = new _ExpandCollapseAction(true);
		this.collapseAction = new _ExpandCollapseAction(false);
		this.useDateAsStartingFilterAction = new UseDateAsFilterAction(
				"Filter from this date", true);
		this.useDateAsEndingFilterAction = new UseDateAsFilterAction(
				"Filter to this date", false);
		this.resetColumns = new ResetColumnsAction();
	}

	public final void setDateFilters(WRLogTableDateFilter startingDateFilter,
			WRLogTableDateFilter endingDateFilter) {
		this.startingDateFilter = startingDateFilter;
		Assert.isNotNull(this.startingDateFilter);

		this.endingDateFilter = endingDateFilter;
		Assert.isNotNull(this.endingDateFilter);
	}

	/**
	 * Read-only view; empty before setEvents has run.
	 */
	public final List<LogEvent> getEvents() {
		if (events != null) {
			return Collections.unmodifiableList(events);
		}
		return Collections.emptyList();
	}

	/**
	 * Events in tree order, read from the model rows under the current input rather than from the
	 * content provider. Requires refresh to have set a TRoot input.
	 */
	public final List<LogEvent> getShownLogEvents() {
		TRoot tRoot = (TRoot) treeViewer.getInput();
		return tRoot.getTreeEvents();
	}

	private final void setEnabledTreeColumnResizingManager(boolean enabledTreeColumnResizingManager) {
		this.enabledTreeColumnResizingManager = enabledTreeColumnResizingManager;
	}
	
	private final boolean isEnabledTreeColumnResizingManager() {
		return enabledTreeColumnResizingManager;
	}
	
	private final void setUsedSimpleMessageAppender(boolean usedSimpleMessageAppender) {
		this.usedSimpleMessageAppender = usedSimpleMessageAppender;
	}

	final boolean isUsedSimpleMessageAppender() {
		return usedSimpleMessageAppender;
	}
		
	public final void setFilterSettingData(FilterSettingData filterSettingData) {
		this.filterSettingData = filterSettingData;
		Assert.isNotNull (filterSettingData);
	}

	final FilterSettingData getFilterSettingData() {
		return filterSettingData;
	}

	public final void setGroupSettingData(GroupSettingData groupSettingData) {
		this.groupSettingData = groupSettingData;
		Assert.isNotNull (groupSettingData);
	}

	/**
	 * Listeners are notified even when the new result is the same object as the old one.
	 */
	final void setSearchResult(SearchLogEventResult newSearchResult) {
		SearchLogEventResult oldSearchResult = searchResult;
		this.searchResult = newSearchResult;
		notifySearchResultChanged(oldSearchResult, searchResult);
	}
	
	SearchLogEventResult getSearchResult() {
		return searchResult;
	}

	final AbstractWRLogTreeTableViewer getTreeViewer() {
		return treeViewer;
	}

	final _LabelProvider getTreeLabelProvider() {
		return treeLabelProvider;
	}
	
	/**
	 * Clears the grouping cache and drops references. The listener lists, apart from the toggle
	 * actions, keep their entries.
	 */
	public void dispose() {
		if (columnValueForGroupingCache != null) {
			columnValueForGroupingCache.clear();
			columnValueForGroupingCache = null;
		}
		wrLogTableViewer = null;
		filterSettingData = null;
		groupSettingData = null;
		events = null;
		clipboardText = null;
		treeViewer = null;
		treeContentProvider = null;
		treeLabelProvider = null;
		sortListener = null;
		popupMenuManager = null;
		copyAction = null;
		expandAction = null;
		collapseAction = null;
		useDateAsStartingFilterAction = null;
		useDateAsEndingFilterAction = null;
		resetColumns = null;
		startingDateFilter = null;
		endingDateFilter = null;
		searchResult = null;
		toggleColumnActions.clear();
	}
	
	/**
	 * Searches the shown events and selects the next match after the first selected event. With
	 * nothing selected, it starts from the first or last shown event, depending on direction.
	 * Blank search text does nothing, and an empty column scope only shows a message.
	 */
	public void find(final LogTableSearchPattern logTableSearchPattern) {
		if (logTableSearchPattern.hasBlankText()) {
			return;
		} else if (logTableSearchPattern.patternLogColumns.isEmpty()) {
			MessageDialog
					.openInformation(
							Workbenches.getActiveShell(),
							"Search",
							"No columns scope set: select one or more column to use as search scope.");
			return;
		}

		final boolean nextDirection = logTableSearchPattern.nextDirection;
		boolean fromCurrentSelection = true;
		LogEvent startinLogEvent = null;

		{ // Compute starting event
			// The lowest-id selected event is the starting point, whatever the direction.
			List<LogEvent> logEvents = getOrderedSelectedLogEvents();
			if (!logEvents.isEmpty()) {
				fromCurrentSelection = true;
				startinLogEvent = logEvents.get(0);
			} else {
				fromCurrentSelection = false;
				startinLogEvent = treeContentProvider
						.getShownEvent(nextDirection);
			}

			if (startinLogEvent == null) {
				// No starting event
				return;
			}
		}

		// The match set is recomputed only when the pattern differs from the previous search, so
		// repeating a search just moves on to the next match.
		SearchLogEventResult searchResult = getSearchResult();
		if (searchResult == null
				|| !ObjectUtils.equals(searchResult.lastLogTableSearchPattern,
						logTableSearchPattern)) {
			Set<LogEvent> oldFoundLogEvents = searchResult != null ? searchResult.foundLogEvents
					: null;
			// Build new search result
			final Set<LogEvent> newFoundLogEvents = new HashSet<LogEvent>();
			try {
				BusyIndicator.showWhile(null, new Runnable() {
					@Override
					public void run() {
						for (LogEvent logEvent : treeContentProvider
								.getShownLogEvents()) {
							if (logTableSearchPattern.match(logEvent)) {
								newFoundLogEvents.add(logEvent);
							}
						}
					}
				});
			} finally {
				// Update search result
				searchResult = new SearchLogEventResult(logTableSearchPattern,
						newFoundLogEvents);
				setSearchResult(searchResult);
			}

			// The tree is refreshed only when the match set changed, so the found icons get
			// redrawn.
			if (!ObjectUtils.equals(oldFoundLogEvents,
					searchResult.foundLogEvents)) {
				treeViewer.refresh();
			}
		}

		int size = searchResult.getSize();
		if (size == 0) {
			MessageDialog.openInformation(Workbenches.getActiveShell(), "Search", "No matches found.");
			return;
		} else {
			// Without a selection, the start event itself is tested first. After that, each step
			// asks the content provider for the neighbouring event in the chosen direction, and
			// coming back to the start event ends the loop.
			LogEvent logEvent = startinLogEvent;
			while (logEvent != null) {
				if (fromCurrentSelection) 
				{
					UnmodifiablePair<LogEvent, Boolean> nextOne = treeContentProvider
							.getNextEvent(logEvent, nextDirection);
					logEvent = nextOne.first;
					
					@SuppressWarnings("unused")
					boolean reversed = nextOne.second;
				}

				if (searchResult.contains(logEvent)) {
					try {
						// Select LogEvent
						selectLogEvent(logEvent.id);
					} catch (Throwable e) {
						Logs.logError(e, WRUIPlugin.getDefault().getBundle());
					}
					return;
				} else if (fromCurrentSelection
						&& startinLogEvent == logEvent) {
					// Unexpected state !!!
					break;
				} else {
					// Next cycle (and go at begin or at end)
					fromCurrentSelection = true;
				}
			}
			// Unexpected state !!!
			throw new RuntimeException("Unexpected state");
		}
	}

	/**
	 * BusyIndicator runs the runnable synchronously; any error is captured in the array and
	 * rethrown here, because Runnable.run cannot throw it. The event is selected and revealed by
	 * tree path, so an event that is not shown leaves an empty selection.
	 */
	public void selectLogEvent(final int logId) throws Throwable {
		final Throwable errors[] = new Throwable[1];
		BusyIndicator.showWhile(null, new Runnable() {
			public void run() {
				try {
					{
						StructuredSelection newSelection = createStructuredSelection(Collections
								.singleton(logId));
						treeViewer.setSelection(newSelection, true);
					}
				} catch (Throwable exception) {
					errors[0] = exception;
				}
			}
		});

		if (errors[0] != null) {
			throw errors[0];
		}

	}

	/**
	 * Builds the panel, the tree, a hidden clipboard text field, providers, tooltips, key and menu
	 * handlers, and the columns from the settings string. It may run only once per part, and it
	 * returns the tree.
	 */
	public Control createControl(Composite parent, String settings) {
		Composite tablePanel = new Composite(parent, SWT.NONE);
		tablePanel.setFont(tablePanel.getParent().getFont());
		{
			GridData tablePanelGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
			tablePanel.setLayoutData(tablePanelGridData);
			
			GridLayout tablePanelGridLayout = new GridLayout();
			tablePanelGridLayout.verticalSpacing = 0;
			tablePanelGridLayout.horizontalSpacing = 0;
			tablePanelGridLayout.marginHeight = 0;
			tablePanelGridLayout.marginWidth = 0;
			tablePanel.setLayout(tablePanelGridLayout);
		}

		// A second call fails here, once the panel has already been added to the parent.
		Assert.isTrue(treeViewer == null, "Widgets already created");
		
		if (USE_VIRTUAL_TREE_VIEWER) {
			treeViewer = new WRLogTreeTableVirtualViewer(tablePanel);
		} else {
			treeViewer = new WRLogTreeTableViewer(tablePanel);
		}
		
		final Tree tree = treeViewer.getTree();
		{
			GridData treeGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
			tree.setLayoutData(treeGridData);
		}
		
		// Zero-size Text used as a clipboard bridge by copySelectedLogEvents.
		clipboardText = new Text(tablePanel, SWT.None);
		{
			GridData textGridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1);
			textGridData.widthHint = 0;
			textGridData.heightHint = 0;
			clipboardText.setLayoutData(textGridData);
		}

		{
			// The content provider must come from the viewer, because the viewer's class decides
			// which provider fits it.
			treeContentProvider = treeViewer.createContentProvider(this);
			treeViewer.setLabelProvider(treeLabelProvider);

			treeViewer.setContentProvider(treeContentProvider);

			treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					try {
						WRLogTableSelectionChangedEvent tableSelectionChangedEvent = new WRLogTableSelectionChangedEvent(
								treeViewer.getSelection());
						notifyTableSelectionChanged(tableSelectionChangedEvent);
					} catch (Throwable exception) {
						Logs.logError(exception,
								WRUIPlugin.getDefault().getBundle());
					}
				}
			});

			// Hash lookup depends on the identity equality of the row classes.
			treeViewer.setUseHashlookup(true);

			tree.setHeaderVisible(true);
			if (USE_CUSTOM_PAINTING) {
				tree.setLinesVisible(false);
			} else {
				tree.setLinesVisible(true);
			}
		}

		tree.setItemCount(1000);
		final VirtualToolTipFactory.ToolTipProvider toolTipProvider = new _ToolTipProvider(this);

		// Handles clicks on tooltip links. It ignores empty and 'eclipse-' locations, takes
		// everything after an 'about:' prefix as an XPath, finds that element in the project and
		// opens the project editor at it. It returns true only when an editor opened; every
		// failure is logged and returns false.
		VirtualToolTipFactory.HyperlinkLocationListener hyperlinkLocationListener = new VirtualToolTipFactory.HyperlinkLocationListener() {
			@Override
			public boolean process(String location) {
				try {
					if (Strings.isNullOrEmpty(location) || location.startsWith("eclipse-")) {
						return false;
					}
					String xpath = null;
					if (location.startsWith("about:")) {
						// Six characters is the length of 'about:'.
						xpath = location.substring(6);
					}
					if (Strings.isNullOrEmpty(xpath)) {
						return false;
					} else {
						IWebProject webProject = wrLogTableViewer.getLogView()
								.getWebProject();
						if (webProject == null) {
							return false;
						}
						IMFElement element = webProject.selectSingleElement(xpath);
						if (element == null) {
							return false;
						} else {
							try {
								IFile file = MFPlugin.getDefault().getFile(
										webProject);
								String graphEditorPath = AbstractWebMLSelectionHandler
										.computeGraphEditorPath(element);
								String graphEditorInputPath =

								AbstractWebMLSelectionHandler
										.computeGraphEditorInputPath(element);
								String editorId = WebProjectEditor.class
										.getSimpleName();
								
								MFMultiEditor mfMultiEditor = MFMultiEditor
										.gotoOpeningEditor(file,
												editorId, element.getXPath(),
												graphEditorPath,
												graphEditorInputPath, true);
								Preconditions
								.checkNotNull(
										mfMultiEditor,
										"Cannot open editor for location "
												+ location);
								return true;
							} catch (Throwable e) {
								Logs.logError(e, WRUIPlugin.getDefault().getBundle());
								return false;
							}
						}
					}
				} catch (Throwable e) {
					Logs.logError(e, WRUIPlugin.getDefault().getBundle());
					return false;
				}
			}
		};

		try {
			new VirtualToolTipFactory(toolTipProvider).focusable(
					hyperlinkLocationListener, 680, 220).apply(tree);
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(),
					WRUIPlugin.getDefault().getBundle());
		}

		{
			tree.addKeyListener(new KeyAdapter() {

				@Override
				public void keyPressed(KeyEvent e) {
					try {
						// Copies only for 'c' with exactly MOD1; adding Shift or another modifier
						// skips the copy.
						if (e.keyCode != 'c' || e.stateMask != SWT.MOD1) {
							return;
						} else {
							copySelectedLogEvents();
						}
					} catch (Throwable exception) {
						Logs.logError(exception,
								WRUIPlugin.getDefault().getBundle());
					}
				}
			});
		}

		{
			popupMenuManager = new MenuManager();
			// Enablement is recomputed from the current selection each time the menu opens.
			popupMenuManager.addMenuListener(new IMenuListener() {

				
				@Override
				public void menuAboutToShow(IMenuManager manager) {
					try {
						copyAction.update();
						useDateAsStartingFilterAction.update();
						useDateAsEndingFilterAction.update();
					} catch (Throwable exception) {
						Logs.logError(exception,
								WRUIPlugin.getDefault().getBundle());
					}
				}
			});
			tree.setMenu(popupMenuManager.createContextMenu(tree));
		}

		// The settings text decides which columns exist and in what order they are created.
		ColumnsRenderer columnsRenderer = ColumnsRenderer.getColumnsRenderer(settings);
		createTreeColumns(columnsRenderer, tree);
		
		// Adds one visibility listener per column, each reacting only to its own LogColumn:
		// visible restores the preferred width, hidden sets it to 0.
		for (final TreeColumn column : tree.getColumns()) {
			this.addColumnVisibilityListener(new IColumnVisibilityListener() {
				@Override
				public void columnVisibilityChanged(LogColumn logColumn,
						boolean isVisible) {
					try {
						LogColumn lc = (LogColumn) column.getData(LOG_COLUMN_DATA_KEY);
						if (lc != logColumn) {
							return;
						}
						if (isVisible) {
							column.setWidth(logColumn.preferredWidth);
						} else {
							column.setWidth(0);
						}
					} catch (Throwable exception) {
						Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
					}
				}
			});
		}

		// Keeps the toggle check marks in line with the column widths after any resize or move.
		addColumnsChangeListener(new IColumnsChangeListener() {
			
			@Override
			public void columnsChanged(ColumnsRenderer columnsRenderer) {
				try {
					for (ToggleColumnAction toggleColumnAction : toggleColumnActions) {
						toggleColumnAction.update();
					}
				} catch (Throwable exception) {
					Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
				}
			}
		});

		if (USE_CUSTOM_PAINTING) {
			Listener paintListener = new Listener() {

				@Override
				public void handleEvent(Event event) {
					try {
						if (event.type != SWT.PaintItem) {
							return;
						}
						Point pt = new Point(event.x + event.width / 2, event.y + event.height / 2);
						ViewerCell cell = treeViewer.getCell(pt);
						if (cell == null) {
							return;
						}
						TreeItem treeItem = (TreeItem) event.item;
						TRow tRow = (TRow) treeItem.getData();
						
						if (tRow instanceof TContainer) {
							// Draws the container label from the row's left edge by subtracting
							// the widths of all cells to the left of this one. Containers with
							// model data start 20 pixels further right.
							int offsetX = 0;
							{
								ViewerCell leftCell = cell;
								while (leftCell != null) {
									leftCell = leftCell.getNeighbor(ViewerCell.LEFT, true);
									if (leftCell != null) {
										offsetX += leftCell.getBounds().width;
									}
								}
							}
							String text = StringUtils.defaultString(treeLabelProvider.computeText(tRow, 0));
							int offsetImg = 0;
							{
								if (((TContainer) tRow).data != null) {
									offsetImg = 20;
								}
							}
							event.gc.drawString(text, offsetImg + event.x - offsetX, event.y, true);
						}
						{
							Color fgColor = event.gc.getForeground();
							event.gc.setForeground(_LabelProvider.LINE_GRID_COLOR);
							
							Rectangle rect = cell.getBounds();
							int right = rect.x + rect.width - 1;
							int bottom = rect.y + rect.height - 1;
							
							{
								// Draws a bottom line everywhere except under non-final extra
								// lines outside MESSAGE, so a multi-line event reads as one block,
								// and a right border on every non-container cell.
								boolean drawBottomLine = true;
								if (tRow instanceof TExtraMsg) {
									TExtraMsg tExtraMsg = (TExtraMsg) tRow;
									if (tExtraMsg.isLastLine) {
										drawBottomLine = true;
									} else { 
										TreeColumn treeColumn = tree.getColumn(cell.getColumnIndex());
										LogColumn logColumn = (LogColumn) treeColumn.getData(LOG_COLUMN_DATA_KEY);
										if (logColumn != LogColumn.MESSAGE) {
											drawBottomLine = false;
										}
									}
								}
								if (drawBottomLine) {
									event.gc.drawLine(rect.x, bottom, right, bottom);
								}
							}
							
							{
								if (!(tRow instanceof TContainer)) {
									event.gc.drawLine(right, rect.y, right, bottom);
								}
							}
							
							event.gc.setForeground(fgColor);
						}
					} catch (Throwable exception) {
						Logs.logError(exception,
								WRUIPlugin.getDefault().getBundle());
					}
				}
			};

			tree.addListener(SWT.PaintItem, paintListener);
			
		}
		
		// Columns with preferredIndex 0 get no toggle, so the menu cannot hide them.
		for (TreeColumn column: tree.getColumns()) {
			LogColumn logColumn = (LogColumn) column.getData(LOG_COLUMN_DATA_KEY);
			// Register only columnToggeable
			if (logColumn.preferredIndex != 0) {
				final ToggleColumnAction toggleColumnAction = new ToggleColumnAction(column);
				toggleColumnAction.setEnabled(true);
				toggleColumnAction.update();
				toggleColumnActions.add(toggleColumnAction);
			}
		}
		
		// Sorted by preferredIndex, so the menu order stays fixed whatever order the columns were
		// created in.
		Collections.sort(toggleColumnActions, new Comparator<ToggleColumnAction>() {
			@Override 
			public int compare(ToggleColumnAction o1, ToggleColumnAction o2) {
				LogColumn lc1 = o1.logColumn;
				LogColumn lc2 = o2.logColumn;
				return lc1.preferredIndex - lc2.preferredIndex;
			}
		});
		
		return tree;

	}

	/**
	 * Copies the original text of the selected events, with containers expanded, in id order, one
	 * event per line, through the hidden Text widget.
	 */
	private void copySelectedLogEvents() {
		{
			List<LogEvent> logEvents = getOrderedSelectedLogEvents();
			if (logEvents == null || logEvents.isEmpty()) {
				return;
			} else {
				StringBuffer content = new StringBuffer();
				for (Iterator<LogEvent> it = logEvents.iterator(); it.hasNext();) {
					LogEvent logEvent = it.next();
					content.append(logEvent.getOriginalText());
					if (it.hasNext()) {
						content.append("\n");
					}
				}
				// Keeps the text non-empty so selectAll always has something to copy.
				if (content.length() == 0) {
					content.append(" ");
				}

				clipboardText.setText(content.toString());
				clipboardText.selectAll();
				clipboardText.copy();
			}
		}
	}

	/**
	 * Returns {horizontal, vertical}; a missing bar counts as hidden.
	 */
	public boolean[] hasVisibileScrollBars() {
		Tree tree = treeViewer.getTree();
		ScrollBar vBar = tree.getVerticalBar();
		ScrollBar hBar = tree.getHorizontalBar();
		return new boolean[] { hBar != null && hBar.isVisible(),
				vBar != null && vBar.isVisible() };
	}

	/**
	 * A container counts as all its descendant events and an extra line as its event; duplicates
	 * are dropped and the list is in ascending id order. Example: a container holding events 7 and
	 * 3, plus event 3 selected on its own, gives [3, 7].
	 */
	protected List<LogEvent> getOrderedSelectedLogEvents() {
		List<LogEvent> logEvents = new ArrayList<LogEvent>();
		for (Iterator<?> i = ((StructuredSelection) treeViewer.getSelection())
				.iterator(); i.hasNext();) {
			Object obj = i.next();
			fillOrderedSelectedLogEvents(obj, logEvents);
		}
		Collections.sort(logEvents, new Comparator<LogEvent>() {
			public int compare(LogEvent o1, LogEvent o2) {
				return o1.id - o2.id;
			}
		});
		return logEvents;
	}

	/**
	 * Walks model children through getChildren, not the content provider's filtered children.
	 */
	private static final void fillOrderedSelectedLogEvents(Object obj,
			List<LogEvent> logEvents) {
		if (obj instanceof TExtraMsg) {
			obj = ((TExtraMsg) obj).tEvent;
		}

		if (obj instanceof TEvent) {
			LogEvent logEvent = ((TEvent) obj).logEvent;
			if (logEvent != null && !logEvents.contains(logEvent)) {
				logEvents.add(logEvent);
			}
		} else if (obj instanceof TContainer) {
			for (Object child : ((TContainer) obj).getChildren()) {
				// Guards against a container that lists itself, which would recurse without end.
				Assert.isTrue(child != obj);
				fillOrderedSelectedLogEvents(child, logEvents);
			}
		}
	}

	/**
	 * Width a column must show. In simple message mode ROW_ID follows the normal rules, MESSAGE
	 * gets 10000 and every other column 0. Otherwise grouped columns get 0, and the rest get
	 * preferredWidth when given, or the remembered width (at least 4).
	 */
	private final int computeValidTreeColumnWidth(TreeColumn treeColumn, Integer preferredWidth) {
		LogColumn logColumn = (LogColumn) treeColumn.getData(LOG_COLUMN_DATA_KEY);
		if (LogColumn.ROW_ID == logColumn
				|| !isUsedSimpleMessageAppender()) {
			// Segue
		} else {
			if (LogColumn.MESSAGE == logColumn) {
				return 10000;
			} else {
				return 0;
			}
		}

		if (groupSettingData != null) {
			Set<LogColumn> groupedLogColumns = groupSettingData.getGroupedLogColumns();
			if (groupedLogColumns.contains(logColumn)) {
				return 0;
			} 
		}
		
		if (preferredWidth != null) {
			return preferredWidth;
		} else {
			return ColumnsRenderer.getTreeColumnWidth(treeColumn, false);
		}

	}
	
	/**
	 * Creates columns in settings order with resize handling off, so the widths set here are not
	 * recorded as user changes. Each column first remembers its saved width, then shows the valid
	 * width. ROW_ID becomes the initial ascending sort column. The method ends by reporting the
	 * column layout once.
	 */
	private final void createTreeColumns(ColumnsRenderer columnsRenderer, Tree tree) {
		this.setEnabledTreeColumnResizingManager(false);
	
		_ControlListener treeColumnListener = new _ControlListener();
		
		for (ColumnRenderer columnRenderer: columnsRenderer.columns) {
			LogColumn logColumn = columnRenderer.logColumn;
			TreeColumn treeColumn = new TreeColumn(tree, SWT.LEFT);
			
			ColumnsRenderer.setTreeColumnWidth(treeColumn, columnRenderer.width, true);
			ColumnsRenderer.setTreeColumnWidth(treeColumn, computeValidTreeColumnWidth(treeColumn, null), false);

			treeColumn.setResizable(true);
			treeColumn.setText(logColumn.label);
			treeColumn.setMoveable(logColumn.moveableFlag);
			treeColumn.setData(LOG_COLUMN_DATA_KEY, logColumn);
			treeColumn.addControlListener(treeColumnListener);
			
			if (logColumn.sortFlag) {
				treeColumn.addListener(SWT.Selection, sortListener);
				if (LogColumn.ROW_ID == logColumn) {
					tree.setSortColumn(treeColumn);
					tree.setSortDirection(SWT.UP);
				}
			}
		}
		
		this.setEnabledTreeColumnResizingManager(true);
		
		treeColumnListener.columnsChanged(tree);

	}
	
	/**
	 * Records user resizes as remembered widths and refreshes after column moves, then reports the
	 * layout. Both handlers do nothing while resize handling is off or in simple message mode.
	 */
	private final class _ControlListener implements ControlListener {
		
		@Override
		public void controlResized(ControlEvent e) {
			TreeColumn treeColumn = (TreeColumn) e.widget;

			if (!isEnabledTreeColumnResizingManager() || isUsedSimpleMessageAppender()) {
				return;
			}
			
			try {
				// Turned off while the width is written, so any resize this fires is not handled
				// again.
				setEnabledTreeColumnResizingManager(false);
				ColumnsRenderer.setTreeColumnWidth(treeColumn, ColumnsRenderer.getTreeColumnWidth(treeColumn, true), true);
			} catch (Throwable exception) {
				Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			} finally {
				setEnabledTreeColumnResizingManager(true);
			}
			columnsChanged(treeColumn.getParent());
		}

		@Override
		public void controlMoved(ControlEvent e) {
			TreeColumn treeColumn = (TreeColumn) e.widget;

			if (!isEnabledTreeColumnResizingManager() || isUsedSimpleMessageAppender()) {
				return;
			}

			try {
				// Refreshed after a move because icons are placed by display position.
				treeViewer.refresh();
			} catch (Throwable exception) {
				Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			} 

			columnsChanged(treeColumn.getParent());
		}
		
		private void columnsChanged(Tree tree) {
			ColumnsRenderer columnsRenderer = ColumnsRenderer.getColumnsRenderer(tree);
			notifyColumnsChanged(columnsRenderer);
		}

	}

	/**
	 * Rebuilds the menu for the current group count. In simple message mode it stays empty.
	 * Otherwise it holds copy, expand and collapse when there are groups, the date filters, the
	 * column toggles, and reset only in debug mode.
	 */
	public void updatePopupMenuManager(int logGroupsCounter) {
		popupMenuManager.removeAll();

		if (isUsedSimpleMessageAppender()) {
			return;
		}
		popupMenuManager.add(copyAction);
		{
			if (logGroupsCounter > 0) {
				this.expandAction.setLogGroupsCounter(logGroupsCounter);
				this.collapseAction.setLogGroupsCounter(logGroupsCounter);
				popupMenuManager.add(new Separator());
				popupMenuManager.add(expandAction);
				popupMenuManager.add(collapseAction);
			}
		}

		{
			popupMenuManager.add(new Separator());
			popupMenuManager.add(useDateAsStartingFilterAction);
			popupMenuManager.add(useDateAsEndingFilterAction);
		}

		{
			popupMenuManager.add(new Separator());
			
			for (ToggleColumnAction toggleColumnAction : toggleColumnActions) {
				popupMenuManager.add(toggleColumnAction);
			}
			
		}
		
		if (DEBUG) {
			popupMenuManager.add(new Separator());
			popupMenuManager.add(resetColumns);
		}
	}

	/**
	 * Stores a read-only view of the events and the appender mode; the tree does not change until
	 * refresh runs with recomputeInput.
	 */
	public void setEvents(List<LogEvent> newEvents, boolean usedSimpleMessageAppender) {
		setUsedSimpleMessageAppender(usedSimpleMessageAppender);
		if (newEvents == null) {
			events = Collections.emptyList();
		} else {
			events = Collections.unmodifiableList(newEvents);
		}
	}

	/**
	 * ROW_ID keeps its movable flag and stays resizable. Other columns lock in simple message
	 * mode, and grouped columns cannot be resized. Widths then reset to the valid width without
	 * changing the remembered ones. Requires setGroupSettingData to have run.
	 */
	private void updateColumnProperties() {
		for (TreeColumn treeColumn : treeViewer.getTree().getColumns()) {
			LogColumn logColumn = (LogColumn) treeColumn.getData(LOG_COLUMN_DATA_KEY);
			if (LogColumn.ROW_ID == logColumn) {
				// Segue
				treeColumn.setMoveable(logColumn.moveableFlag);
				treeColumn.setResizable(true);
			} else {
				boolean simpleMessage = isUsedSimpleMessageAppender();
				treeColumn.setMoveable(logColumn.moveableFlag && !simpleMessage);
				
				Set<LogColumn> groupedLogColumns = groupSettingData.getGroupedLogColumns();
				if (groupedLogColumns.contains(logColumn)) {
					treeColumn.setResizable(false);
				} else {
					treeColumn.setResizable(!simpleMessage);
				}
			}
			
			int width = computeValidTreeColumnWidth(treeColumn, null);
			ColumnsRenderer.setTreeColumnWidth(treeColumn, width, false);

		}
	}

	/**
	 * Runs a change under a busy cursor and restores the selection by event id afterwards, since
	 * rebuilt rows are new objects that never equal the old ones. Only event rows are restored:
	 * selected containers and extra lines are lost, and events no longer shown are skipped. In
	 * debug mode each step is timed and the restored selection is checked.
	 */
	private void executePreservingSelection(String executionText,
			Runnable runnable) {
		if (runnable == null) {
			return;
		}
		if (DEBUG) {
			System.err.println("    Executing:" + executionText);
		}

		long lastTime = System.currentTimeMillis();

		Collection<Integer> selectedEventIds = new HashSet<Integer>();
		for (Iterator<?> it = ((StructuredSelection) treeViewer.getSelection())
				.iterator(); it.hasNext();) {
			Object obj = it.next();
			if (obj instanceof TEvent) {
				LogEvent logEvent = ((TEvent) obj).logEvent;
				if (logEvent != null) {
					selectedEventIds.add(logEvent.id);
				}
			}
		}

		if (DEBUG) {
			long now = System.currentTimeMillis();
			System.err.println("    1) computed current selection in "
					+ (now - lastTime));
			lastTime = now;
		}

		BusyIndicator.showWhile(null, runnable);
		if (DEBUG) {
			long now = System.currentTimeMillis();
			System.err.println("    2) run in " + (now - lastTime));
			lastTime = now;
		}

		{
			// Restore selection
			StructuredSelection newSelection = createStructuredSelection(selectedEventIds);
			treeViewer.setSelection(newSelection);
			if (DEBUG) {
				long now = System.currentTimeMillis();
				System.err.println("    3) restored old selection in "
						+ (now - lastTime));
				lastTime = now;
			}

			if (DEBUG) {
				try {
					ISelection selection = treeViewer.getSelection();
					Collection<TEvent> aspectedList = extractTEvents(newSelection);
					Collection<TEvent> currentList = extractTEvents(selection);
					if (!aspectedList.equals(currentList)) {
						throw new RuntimeException("Invalid selection");
					}
				} catch (Throwable exception) {
					Logs.logError(exception,
							WRUIPlugin.getDefault().getBundle());
				}
				if (DEBUG) {
					long now = System.currentTimeMillis();
					System.err.println("    4) checked selection in "
							+ (now - lastTime));
					lastTime = now;
				}
			}
		}
	}

	/**
	 * Event rows of a selection, unwrapping tree paths to their last segment; anything other than
	 * a StructuredSelection gives an empty set.
	 */
	private static final Collection<TEvent> extractTEvents(
			ISelection selection) {
		Set<TEvent> list = new HashSet<TEvent>();
		if (!(selection instanceof StructuredSelection)) {
			// Nothing
		} else {
			for (Iterator<?> it = ((StructuredSelection) selection).iterator(); it
					.hasNext();) {
				Object obj = it.next();
				if (obj instanceof TreePath) {
					obj = ((TreePath) obj).getLastSegment();
				}
				if (obj instanceof TEvent) {
					list.add((TEvent) obj);
				}
			}
		}
		return list;
	}

	/**
	 * Turns event ids into root-to-event tree paths, skipping ids with no row and rows the content
	 * provider will not show.
	 */
	private StructuredSelection createStructuredSelection(
			Collection<Integer> selectedEventIds) {
		AbstractWRLogTreeTableContentProvider contentProvider = (AbstractWRLogTreeTableContentProvider) treeViewer
				.getContentProvider();
		List<TreePath> elements = new ArrayList<TreePath>();
		for (Integer id : selectedEventIds) {
			TEvent tEvent = treeContentProvider.getTEventById(id);
			if (tEvent == null || !contentProvider.canBeShown(tEvent)) {
				continue;
			}
			TreePath treePath = tEvent.computeTreePath();
			elements.add(treePath);
		}
		return new TreeSelection(elements.toArray(new TreePath[0]));
	}

	/**
	 * Clicking the sorted column again flips its direction, and a new column starts ascending.
	 * preferredDirection overrides both, and no column at all falls back to ROW_ID ascending. The
	 * outcome goes to the TRoot sorter and the tree header. With refreshing, the provider cache is
	 * reset first and the tree refreshed afterwards. Example: ROW_ID ascending clicked again
	 * becomes descending, and clicking LEVEL then gives LEVEL ascending.
	 */
	final void sortByTreeColumn(TreeColumn newSortColumn,
			Integer preferredDirection, boolean refreshing) {
		Tree tree = treeViewer.getTree();
		if (refreshing) {
			treeContentProvider.resetCache();
		}
		TreeColumn sortColumn = tree.getSortColumn();
		int dir = tree.getSortDirection();

		if (sortColumn == newSortColumn) { // same column
			dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
		} else { // another column
			sortColumn = newSortColumn;
			dir = SWT.UP;
		}

		if (preferredDirection != null) {
			dir = preferredDirection;
		}

		LogColumn sorterLogColumn = null;

		if (sortColumn == null) {
			sorterLogColumn = TRoot.PREFERRED_SORTING_LOG_COLUMN;
			dir = SWT.UP;
		} else {
			sorterLogColumn = (LogColumn) sortColumn.getData(LOG_COLUMN_DATA_KEY);
		}
		// Needs a TRoot input, which exists only after a refresh with recomputeInput.
		TRoot tRoot = (TRoot) treeViewer.getInput();
		
		tRoot.setSorter(sorterLogColumn, dir);
		tree.setSortDirection(dir);
		tree.setSortColumn(sortColumn);
		if (refreshing) {
			treeViewer.refresh();
		}
	}

	/**
	 * Runs doRefresh inside executePreservingSelection and returns the per-level event counts
	 * through a one-element array. The array is filled before the return because showWhile runs
	 * synchronously.
	 */
	public Map<Level, MutableInt> refresh(final boolean recomputeInput,
			final boolean reloadingSameLogFile, final RefreshEventType refreshEventType, final Set<LogGroup> removedGroups) {
		final Map<Level, MutableInt> result[] = new Map[1];
		executePreservingSelection(
				(recomputeInput ? "Recompute input" : "Refresh") + " "
						+ (reloadingSameLogFile ? "reloading same log file"
								: ""), new Runnable() {
					@Override
					public void run() {
						Map<Level, MutableInt> eventsCountByLevelMap = doRefresh(
								recomputeInput, reloadingSameLogFile, refreshEventType, removedGroups);
						result[0] = eventsCountByLevelMap;
					}
				});
		return result[0];
	}

	/**
	 * Order matters. The cache is reset; then, when asked, the TRoot is rebuilt from events and
	 * groups and the input and sort are reapplied. Next come the widths of columns freed by
	 * removed groups, then column properties (skipped for date and level filter changes), then the
	 * tree refresh, and last the per-level counts from the content provider.
	 */
	private Map<Level, MutableInt> doRefresh(boolean recomputeInput,
			boolean reloadingSameLogFile, RefreshEventType refreshEventType, Set<LogGroup> removedGroups) {
		if (DEBUG) {
			System.err.println("        Executing doRefresh");
		}

		long lastTime = System.currentTimeMillis();

		treeContentProvider.resetCache();

		if (recomputeInput) {
			// Set nuovo input
			TRoot tRoot = createTRoot(events, groupSettingData.getGroups());
			if (DEBUG) {
				long now = System.currentTimeMillis();
				System.err.println("        1a) Recomputed TRoot in "
						+ (now - lastTime));
				lastTime = now;
			}
			treeViewer.setInput(tRoot);
			if (DEBUG) {
				long now = System.currentTimeMillis();
				System.err.println("        1b) Recomputed TRoot in "
						+ (now - lastTime));
				lastTime = now;
			}
			{
				// Reloading the same file keeps the current sort column and direction, passed as
				// the preferred direction so sortByTreeColumn does not flip it. Otherwise, or when
				// no column is sorted, the first created column is sorted ascending. No refresh
				// happens here because one follows below.
				TreeColumn newSorterColumn = null;
				int newSortingDirection = 0;
				if (reloadingSameLogFile) {
					newSorterColumn = treeViewer.getTree().getSortColumn();
					newSortingDirection = treeViewer.getTree().getSortDirection();
				} 
				if (newSorterColumn == null) {
					newSorterColumn = treeViewer.getTree().getColumns()[0];
					newSortingDirection = SWT.UP;
				} 
					
				sortByTreeColumn(newSorterColumn, newSortingDirection, false);
			}
			if (DEBUG) {
				long now = System.currentTimeMillis();
				System.err.println("        2) sortByTreeColumn ("
						+ recomputeInput + ") in " + (now - lastTime));
				lastTime = now;
			}
		}

		// Grouped columns were shown at width 0, so the columns of groups that were removed get
		// their preferred widths back.
		if (refreshEventType == RefreshEventType.GROUPING_CHANGED && removedGroups != null) {
			for (LogGroup group : removedGroups) {
				for (LogColumn column : group.getColumns()) {
					for (TreeColumn treeColumn : treeViewer.getTree().getColumns()) {
						if (column == treeColumn.getData(LOG_COLUMN_DATA_KEY)) {
							resetColumns.resetColumnWidth(treeColumn);
							break;
						}
					}
				}
			}
		}

		if (refreshEventType != RefreshEventType.DATE_FILTER_CHANGED
				&& refreshEventType != RefreshEventType.LEVEL_FILTER_CHANGED) {
			updateColumnProperties();
		}

		treeViewer.refresh();

		if (DEBUG) {
			long now = System.currentTimeMillis();
			System.err.println("        3) tree.refresh in " + (now - lastTime));
			lastTime = now;
		}

		return treeContentProvider.getEventsCountByLevel();
	}

	/**
	 * The root is built only from groups that have columns, and their count is stored as its group
	 * counter.
	 */
	public final TRoot createTRoot(List<LogEvent> events,
			List<LogGroup> logGroups) {
		Assert.isNotNull(logGroups);
		TRoot tRoot = new TRoot();
		{
			List<LogGroup> logGroupsWithColumns = new ArrayList<LogGroup>();
			for (LogGroup logGroup: logGroups) {
				if (!logGroup.isEmpty()) {
					logGroupsWithColumns.add(logGroup);
				}
			}

			tRoot.setLogGroupsCounter(logGroupsWithColumns.size());
			List<? extends TContainerChild> children = createTContainers(tRoot, events, logGroupsWithColumns);
			Assert.isTrue(children != null);
	
			for (TContainerChild child : children) {
				tRoot.children.add(child);
			}
		}
		return tRoot;
	}

	/**
	 * Groups events by the first LogGroup and recurses with the rest. With no group left, events
	 * become rows under parent. A single-column MODEL group builds model-path containers instead.
	 * Otherwise events go into one container per distinct grouping value, in first-seen order, and
	 * each container is filled recursively. Example: THREAD then CATEGORY over (main,A), (main,B),
	 * (pool,A) gives main{A, B} and pool{A}.
	 */
	public final List<? extends TContainerChild> createTContainers(
			TRow parent, List<LogEvent> events, List<LogGroup> logGroups) {
		// GROUP A LIVELLO #n

		if (events == null) {
			// A read-only view, so the recursion cannot change the caller's list.
			events = Collections.emptyList();
		} else {
			events = Collections.unmodifiableList(events);
		}
		final LogGroup logGroup;
		final List<LogGroup> subLogGroups;
		{
			LogGroup _logGroup = null;
			subLogGroups = new ArrayList<LogGroup>();
			if (logGroups != null) {
				for (LogGroup lg : logGroups) {
					if (_logGroup == null) {
						_logGroup = lg;
					} else {
						subLogGroups.add(lg);
					}
				}
			}
			logGroup = _logGroup;
		}

		if (logGroup == null) {
			List<TContainerChild> tEvents = new ArrayList<TContainerChild>();
			for (LogEvent logEvent : events) {
				TEvent tEvent = new TEvent(parent, logEvent);
				tEvents.add(tEvent);
			}
			return tEvents;
		} else if (!logGroup.isEmpty()) {
			List<LogColumn> columns = logGroup.getColumns();
			if (columns.size() == 1) { // Solo un colonna
				LogColumn column = columns.get(0);
				if (column == LogColumn.MODEL) {
					// parent is cast to TContainer; at the top level it is the TRoot, which
					// extends TContainer.
					return createTContainersForModelColumn((TContainer) parent, events);
				}
			}
		}
		{
			List<TContainer> subTContainers = new ArrayList<TContainer>();
			{
				// Keys are WrapperGroupingValues, which are equal when their value lists are
				// equal.
				Map<Object, TContainer> tContainerMap = new HashMap<Object, TContainer>();
				for (LogEvent logEvent : events) {
					WrapperGroupingValues groupingValues = getGroupValue(logEvent, logGroup);
					TContainer tContainer = tContainerMap.get(groupingValues);
					if (tContainer == null) {
						tContainer = new TContainer(parent, groupingValues, null);
						tContainerMap.put(groupingValues, tContainer);
						subTContainers.add(tContainer);
					}
					tContainer.events.add(logEvent);
				}
			}
			for (TContainer subContainer : subTContainers) {
				List<LogEvent> subEvents = subContainer.events;
				// Each bucket received at least one event, so each recursion returns at least one
				// child.
				Assert.isTrue(subEvents != null && !subEvents.isEmpty());
				List<? extends TContainerChild> subResult = createTContainers(
						subContainer, subEvents, subLogGroups);
				Assert.isTrue(subResult != null && !subResult.isEmpty());
				for (TContainerChild subChild : subResult) {
					subContainer.children.add(subChild);
				}
			}
			return subTContainers;
		}
	}

	/**
	 * Builds a tree from each event's model id list, outermost id first. A non-special id must
	 * resolve in the project, and any id counts when there is no project. The first unresolved id
	 * ends the path, and the event attaches at the deepest container reached, or directly under
	 * parent. All containers made here, and parent, are marked unsortable.
	 */
	private List<? extends TContainerChild> createTContainersForModelColumn(TContainer parent, List<LogEvent> events) {
		parent.setSortable(false);
		
		List<TContainerChild> children = new ArrayList<TContainerChild>();
		IWebProject webProject = wrLogTableViewer
		.getLogView().getWebProject();
		List<TContainer> path = new ArrayList<TContainer>();
		Map<String, TContainer> topContainerByModelId = new HashMap<String, TContainer>(); 
		for (LogEvent logEvent : events) {
			TContainer currentParent = parent; 

			List<String> modelIds = logEvent.getModelIds();
			
			List<TContainer> newPath = new ArrayList<WRLogTablePart.TContainer>();
			
			boolean done = false;
			for (int i = 0; !done && i < modelIds.size(); ++i) {
				String modelId = modelIds.get(i);
				if (!Log4jParser.SPECIAL_MODEL_IDS.contains(modelId)) {
					Set<String> ids = null;
					if (webProject != null) {
						ids = webProject.getIdsByFinalId(modelId);
					} else {
						ids = Collections.singleton(modelId);
					}
					if (ids == null || ids.isEmpty()) {
						break;
					}
				}
				TContainer tc = null;
				
				// Reuses the container at the same depth from the previous event's path when both
				// id and parent match, so consecutive events sharing a path prefix share
				// containers. At the top level a map by model id is also checked.
				if (path.size() > i) {
					tc = path.get(i);
					if (!modelId.equals(tc.data) || tc.getParent() != currentParent) {
						tc = null;
					}
				}
				if (tc == null && currentParent == parent) {
					tc = topContainerByModelId.get(modelId);
				}
				if (tc == null) {
					tc = new TContainer(currentParent, getGroupModelValue(modelId), modelId);
					tc.setSortable(false);
					if (currentParent != parent) {
						currentParent.children.add(tc);
					} else {
						topContainerByModelId.put(modelId, tc);
						children.add(tc);
					}
				}
				newPath.add(tc);
				currentParent = tc;
			}
			path.clear();
			path.addAll(newPath);
			
			TEvent tEvent = new TEvent(currentParent, logEvent);
			if (currentParent == parent) {
				children.add(tEvent);
			} else {
				currentParent.children.add(tEvent);
			}
		}
		
		{
			// Walks the top-level children to fill the events lists of their sub-containers; in
			// debug mode the stored events are compared against the input.
			Set<LogEvent> storedEvents = new HashSet<LogEvent>();
			for (TContainerChild child: children) {
				if (child instanceof TContainer) {
					TContainer tContainer = (TContainer) child;
					storedEvents.addAll(fixEvents(tContainer));
				} else {
					storedEvents.add(((TEvent) child).logEvent);
				}
			}
			if (DEBUG && !events.equals(storedEvents)) {
				Set<LogEvent> setTot = new HashSet<LogEvent>();
				setTot.addAll(events);
				setTot.addAll(storedEvents);
				for (LogEvent event : setTot) {
					boolean inEvents = events.contains(event);
					boolean inStored = storedEvents.contains(event);
					if (!inEvents || !inStored) {
						Logs.logError("Missing log in " + (inEvents ? "2" : "1") + ": " + event, WRUIPlugin.getDefault().getBundle());
					}
				}
			}
		}
		return children;
	}
	
	/**
	 * Returns the events below parent depth-first, its direct events before those of its
	 * sub-containers, and appends each sub-container's events to that sub-container's events list;
	 * parent's own list is left as it is. Example: parent{e1, C{e2, D{e3}}} returns [e1, e2, e3],
	 * with C.events [e2, e3] and D.events [e3].
	 */
	private static List<LogEvent> fixEvents(TContainer parent) {
		List<LogEvent> logEvents = new ArrayList<LogEvent>();
		
		List<TContainer> subContainers = new ArrayList<TContainer>();
		for (TContainerChild child : parent.children) {
			if (child instanceof TEvent) {
				LogEvent logEvent = ((TEvent) child).logEvent;
				Assert.isNotNull(logEvent);
				Assert.isTrue(!logEvents.contains(logEvent));
				logEvents.add(logEvent);
			} else if (child instanceof TContainer) {
				subContainers.add((TContainer) child);
			}
		}

		for (TContainer subContainer : subContainers) {
			List<LogEvent> subLogEvents = fixEvents(subContainer);
			subContainer.events.addAll(subLogEvents);
			logEvents.addAll(subLogEvents);
		}

		return logEvents;
	}

	/**
	 * One wrapper per column of the group, in group column order. THREAD plus CATEGORY gives a
	 * label such as 'main org.x'.
	 */
	private WrapperGroupingValues getGroupValue(LogEvent logEvent,
			LogGroup logGroup) {
		Assert.isTrue(logEvent != null && logGroup != null);
		List<AbstractWrapperGroupingValue<?>> values = new ArrayList<AbstractWrapperGroupingValue<?>>();
		for (LogColumn logColumn : logGroup.getColumns()) {
			AbstractWrapperGroupingValue<?> value = getColumnValueForGrouping(logEvent, logColumn);
			Assert.isNotNull(value);
			values.add(value);
		}

		return new WrapperGroupingValues(values);
	}

	/**
	 * Grouping values for a model container: its model id wrapped as a MODEL value.
	 */
	private WrapperGroupingValues getGroupModelValue(String content) {
		List<AbstractWrapperGroupingValue<?>> values = new ArrayList<AbstractWrapperGroupingValue<?>>();
		values.add(getColumnValueForGrouping(content, LogColumn.MODEL));
		return new WrapperGroupingValues(values);
	}
	
	/**
	 * Accepts only columns with groupFlag. The event's value is read for THREAD, CATEGORY,
	 * LINENUMBER, SESSION_ID or MODEL, and any other column throws.
	 */
	private AbstractWrapperGroupingValue<?> getColumnValueForGrouping(
			LogEvent logEvent, LogColumn logColumn) {
		Assert.isTrue(logEvent != null && logColumn != null);
		if (!logColumn.groupFlag) {
			throw new RuntimeException(logColumn
					+ " log column can not be used to group events");
		}

		Object content = null;
		{
			if (logColumn == LogColumn.THREAD) {
				content = logEvent.getThreadName();
			} else if (logColumn == LogColumn.CATEGORY) {
				content = logEvent.getCategoryName();
			} else if (logColumn == LogColumn.LINENUMBER) {
				content = logEvent.getLineNumber();
			} else if (logColumn == LogColumn.SESSION_ID) {
				content = logEvent.getSessionId();
			} else if (logColumn == LogColumn.MODEL) {
				content = logEvent.getModelIdsAsString();
			} else {
				throw new RuntimeException("Cannot evaluate a log event by "
						+ logColumn + " log column");
			}
		}

		return getColumnValueForGrouping(content, logColumn);
	}

	/**
	 * Cached by the (content, column) pair, so equal pairs return the same wrapper. The cast must
	 * match the content type: Integer for LINENUMBER, String for the other columns.
	 */
	private AbstractWrapperGroupingValue<?> getColumnValueForGrouping(
			Object content, LogColumn logColumn) {
		UnmodifiablePair<Object, LogColumn> pair = new UnmodifiablePair<Object, LogColumn>(
				content, logColumn);

		AbstractWrapperGroupingValue<?> columnValueForGrouping = columnValueForGroupingCache
				.get(pair);

		if (columnValueForGrouping == null) {
			if (logColumn == LogColumn.THREAD) {
				columnValueForGrouping = new StringValueForGrouping((String) content);
			} else if (logColumn == LogColumn.CATEGORY) {
				columnValueForGrouping = new StringValueForGrouping((String) content);
			} else if (logColumn == LogColumn.LINENUMBER) {
				columnValueForGrouping = new IntegerValueForGrouping((Integer) content);
			} else if (logColumn == LogColumn.SESSION_ID) {
				columnValueForGrouping = new StringValueForGrouping((String) content);
			} else if (logColumn == LogColumn.MODEL) {
				columnValueForGrouping = new StringValueForGrouping((String) content);
			} else {
				throw new RuntimeException("Cannot evaluate a log event by "
						+ logColumn + " log column");
			}
			columnValueForGroupingCache.put(pair, columnValueForGrouping);
		}

		return columnValueForGrouping;
	}

	/**
	 * The listener lists below ignore null and duplicate additions. Notification iterates a copy,
	 * so a listener may add or remove listeners during it, and a failing listener is logged
	 * without stopping the others.
	 */
	private final List<IColumnsChangeListener> columnsChangeListeners = new ArrayList<WRLogTablePart.IColumnsChangeListener>();
	
	public final void addColumnsChangeListener(IColumnsChangeListener listener) {
		if (columnsChangeListeners == null || listener == null) {
			return;
		} else if (columnsChangeListeners.contains(listener)) {
			return;
		} else {
			columnsChangeListeners.add(listener);
		}
	}

	public final void removeColumnsChangeListener(IColumnsChangeListener listener) {
		if (columnsChangeListeners == null || listener == null) {
			return;
		} else if (!columnsChangeListeners.contains(listener)) {
			return;
		} else {
			columnsChangeListeners.remove(listener);
		}
	}

	/**
	 * Each listener gets the same renderer built from the tree's current columns.
	 */
	protected final void notifyColumnsChanged(ColumnsRenderer columnsRenderer) {
		for (IColumnsChangeListener listener : new ArrayList<IColumnsChangeListener>(
				columnsChangeListeners)) {
			try {
				listener.columnsChanged(columnsRenderer);
			} catch (Throwable e) {
				Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			}
		}
	}

	private final List<IWRLogTableSelectionChangedListener> tableSelectionListeners = new ArrayList<WRLogTablePart.IWRLogTableSelectionChangedListener>();
	
	public final void addTableSelectionListener(IWRLogTableSelectionChangedListener listener) {
		if (tableSelectionListeners == null || listener == null) {
			return;
		} else if (tableSelectionListeners.contains(listener)) {
			return;
		} else {
			tableSelectionListeners.add(listener);
		}
	}

	public final void removeTableSelectionListener(IWRLogTableSelectionChangedListener listener) {
		if (tableSelectionListeners == null || listener == null) {
			return;
		} else if (!tableSelectionListeners.contains(listener)) {
			return;
		} else {
			tableSelectionListeners.remove(listener);
		}
	}

	/**
	 * Called from the viewer's selection listener with the events built from the new selection.
	 */
	protected final void notifyTableSelectionChanged(WRLogTableSelectionChangedEvent event) {
		for (IWRLogTableSelectionChangedListener listener : new ArrayList<IWRLogTableSelectionChangedListener>(
				tableSelectionListeners)) {
			try {
				listener.tableSelectionChanged(event);
			} catch (Throwable e) {
				Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			}
		}
	}

	private final List<IColumnVisibilityListener> columnVisibilityListeners = new ArrayList<WRLogTablePart.IColumnVisibilityListener>();
	
	public final void addColumnVisibilityListener(IColumnVisibilityListener listener) {
		if (columnVisibilityListeners == null || listener == null) {
			return;
		} else if (columnVisibilityListeners.contains(listener)) {
			return;
		} else {
			columnVisibilityListeners.add(listener);
		}
	}

	public final void removeColumnVisibilityListener(IColumnVisibilityListener listener) {
		if (columnVisibilityListeners == null || listener == null) {
			return;
		} else if (!columnVisibilityListeners.contains(listener)) {
			return;
		} else {
			columnVisibilityListeners.remove(listener);
		}
	}

	/**
	 * Fired by the column toggle actions; the width listeners registered in createControl react
	 * only to their own column.
	 */
	protected final void notifyColumnVisibilityChanged(LogColumn logColumn, boolean isVisible) {
		for (IColumnVisibilityListener listener : new ArrayList<IColumnVisibilityListener>(
				columnVisibilityListeners)) {
			try {
				listener.columnVisibilityChanged(logColumn, isVisible);
			} catch (Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
		}
	}

	private final List<ISearchLogEventResultListener> searchResultListeners = new ArrayList<WRLogTablePart.ISearchLogEventResultListener>();
	
	public final void addSearchResultListener(ISearchLogEventResultListener listener) {
		if (searchResultListeners == null || listener == null) {
			return;
		} else if (searchResultListeners.contains(listener)) {
			return;
		} else {
			searchResultListeners.add(listener);
		}
	}

	public final void removeSearchResultListener(ISearchLogEventResultListener listener) {
		if (searchResultListeners == null || listener == null) {
			return;
		} else if (!searchResultListeners.contains(listener)) {
			return;
		} else {
			searchResultListeners.remove(listener);
		}
	}

	/**
	 * Fired by setSearchResult with the previous and new results; either may be null.
	 */
	protected final void notifySearchResultChanged(SearchLogEventResult oldSearchResult, SearchLogEventResult newSearchResult) {
		for (ISearchLogEventResultListener listener : new ArrayList<ISearchLogEventResultListener>(
				searchResultListeners)) {
			try {
				listener.searchResultChanged(oldSearchResult, newSearchResult);
			} catch (Throwable e) {
				Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			}
		}
	}
	
}
