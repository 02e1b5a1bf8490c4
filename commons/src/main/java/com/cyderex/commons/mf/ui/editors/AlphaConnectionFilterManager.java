package com.cyderex.commons.mf.ui.editors;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The connection filters of a diagram: when the main filter is active only the connections of the selected elements
 * (incoming and/or outgoing) are shown in full; the others are faded (see {@link AlphaFigureManager}).
 */
public interface AlphaConnectionFilterManager {

	/** The filters; each is one bit of the filter value kept per diagram kind. */
	public static enum Filter {
		ACTIVE, SHOW_INCOMING, SHOW_OUTGOING, HIDE_TRANSPORT;

		public int mask() {
			return 1 << ordinal();
		}
	}

	public static final class FilterChangedEvent {
		public final AlphaConnectionFilterManager source;
		public final Filter filter;
		public final boolean turnedOn;

		public FilterChangedEvent(AlphaConnectionFilterManager source, Filter filter, boolean turnedOn) {
			this.source = source;
			this.filter = filter;
			this.turnedOn = turnedOn;
		}
	}

	public interface IFilterChangedListener {
		void filterChanged(FilterChangedEvent e);
	}

	boolean isTurnedOnFilter(Filter filter);

	void changeFilter(Filter filter, boolean turnedOn);

	boolean isActiveFilter();

	void setActiveFilter(boolean active);

	boolean isShowIncomingFilter();

	void setShowIncomingFilter(boolean show);

	boolean isShowOutgoingFilter();

	void setShowOutgoingFilter(boolean show);

	boolean isHideTransportFilter();

	/** All the filters as bits ({@link Filter#mask()}). */
	int getValue();

	void addFilterChangedListener(IFilterChangedListener listener);

	void removeFilterChangedListener(IFilterChangedListener listener);

	/** The filters as a value that tells listeners of each change. */
	public static class Default implements AlphaConnectionFilterManager {
		private int value;
		private final List<IFilterChangedListener> listeners = new CopyOnWriteArrayList<IFilterChangedListener>();

		public Default(int value) {
			this.value = value;
		}

		public boolean isTurnedOnFilter(Filter filter) {
			return (value & filter.mask()) != 0;
		}

		public void changeFilter(Filter filter, boolean turnedOn) {
			if (isTurnedOnFilter(filter) == turnedOn) {
				return;
			}
			value = turnedOn ? value | filter.mask() : value & ~filter.mask();
			FilterChangedEvent event = new FilterChangedEvent(this, filter, turnedOn);
			for (IFilterChangedListener listener : listeners) {
				listener.filterChanged(event);
			}
		}

		public boolean isActiveFilter() {
			return isTurnedOnFilter(Filter.ACTIVE);
		}

		public void setActiveFilter(boolean active) {
			changeFilter(Filter.ACTIVE, active);
		}

		public boolean isShowIncomingFilter() {
			return isTurnedOnFilter(Filter.SHOW_INCOMING);
		}

		public void setShowIncomingFilter(boolean show) {
			changeFilter(Filter.SHOW_INCOMING, show);
		}

		public boolean isShowOutgoingFilter() {
			return isTurnedOnFilter(Filter.SHOW_OUTGOING);
		}

		public void setShowOutgoingFilter(boolean show) {
			changeFilter(Filter.SHOW_OUTGOING, show);
		}

		public boolean isHideTransportFilter() {
			return isTurnedOnFilter(Filter.HIDE_TRANSPORT);
		}

		public int getValue() {
			return value;
		}

		public void addFilterChangedListener(IFilterChangedListener listener) {
			listeners.add(listener);
		}

		public void removeFilterChangedListener(IFilterChangedListener listener) {
			listeners.remove(listener);
		}
	}
}
