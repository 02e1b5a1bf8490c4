/*
 * Holds one inclusive range of selected rows and notifies registered listeners when it changes.
 * Both indices are -1 when nothing is selected. selectRows and deselectAll both go through
 * doSelectRows, which orders and clamps the indices and fires an event only on a real change.
 * After dispose, every method that calls checkState throws IllegalStateException.
 */
package com.cyderex.ide.ui.grid.grsys.views;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.List;

public final class RowsSelectionManager {
	public static boolean DEBUG = "".equals("2");
	
	/**
	 * Event stamped with its creation time in milliseconds; object carries the manager that
	 * changed.
	 */
	public static final class SelectionChangedEvent {
		public final long time = System.currentTimeMillis();
		public final Object object;
		
		private String asString;

		private SelectionChangedEvent(final Object object) {
			this.object = object;
		}
		
		private final String computeAsString() {
			return new StringBuilder(this.getClass().getSimpleName()).append(" {time=").append(time).append(" object=").append(object).append("}").toString();
		}
		
		@Override
		public final String toString() {
			// The string is built on first use and then cached.
			if (asString == null) {
				asString = computeAsString();
			} 
			if (asString == null) {
				asString = super.toString();
			}
			return asString;
		}
	}
	
	public static interface ISelectionListener {
		void selectionChanged(final SelectionChangedEvent event);
	}
	
	/**
	 * Index value that means no row.
	 */
	public static final int DEFAULT = -1;
	
	private int fStartingRowIndex = -1;
	
	private int fEndingRowIndex = -1;
	
	private boolean disposed = false;
	
	RowsSelectionManager() {
	}
	
	private final void checkState() {
		Preconditions.checkState(!disposed, "Disposed");
	}
	
	public final int getStartingRowIndex() {
		checkState();
		return fStartingRowIndex;
	}
	
	public final int getEndingRowIndex() {
		checkState();
		return fEndingRowIndex;
	}
	
	/**
	 * Count of rows in the inclusive range: start 3 and end 7 give 5, and no selection gives 0.
	 */
	public final int getSelectedRows() {
		checkState();
		if (fStartingRowIndex != -1 && fEndingRowIndex != -1) {
			return fEndingRowIndex - fStartingRowIndex + 1;
		} else {
			return 0;
		}
	}
	
	/**
	 * Clears the listeners and marks the manager disposed. A second call throws, because
	 * checkState runs first.
	 */
	public final void dispose() {
		checkState();
		selectionListeners.clear();
		disposed = true;
	}
	
	public final void deselectAll() {
		doSelectRows(DEFAULT, DEFAULT);
	}
	
	public final void selectRows(final int startingRowIndex, final int endingRowIndex) {
		// Negative indices are rejected; only deselectAll may pass -1.
		Preconditions.checkArgument(startingRowIndex >= 0);
		Preconditions.checkArgument(endingRowIndex >= 0);
		doSelectRows(startingRowIndex, endingRowIndex);
	}

	private final void doSelectRows(final int startingRowIndex_, final int endingRowIndex_) {
		checkState();
		// Indices are put in order and clamped at -1. selectRows(7, 3) stores start 3 and end 7,
		// and deselectAll stores -1 for both.
		final int newStartingRowIndex = Math.max(Math.min(startingRowIndex_, endingRowIndex_), DEFAULT);
		final int newEndingRowIndex = Math.max(Math.max(startingRowIndex_, endingRowIndex_), DEFAULT);
		// Repeating the current range fires no event.
		if (newStartingRowIndex == fStartingRowIndex && newEndingRowIndex == fEndingRowIndex) {
			return; // nothing to do
		} else {
			fStartingRowIndex = newStartingRowIndex;
			fEndingRowIndex = newEndingRowIndex;
			notifySelectionChanged(new SelectionChangedEvent(RowsSelectionManager.this));
		}
	}
	
	/**
	 * Unlike the getters, this method does not call checkState.
	 */
	public final boolean isSelected(int rowIndex) {
		if (rowIndex <= fEndingRowIndex && rowIndex >= fStartingRowIndex) {
			return true;
		}
		return false;
	}

	private final List<ISelectionListener> selectionListeners = Lists.newArrayList();

	public final void addSelectionListener(final ISelectionListener listener) {
		checkState();
		// Null listeners and listeners already registered are ignored, so each listener is held
		// once.
		if (selectionListeners == null || listener == null || selectionListeners.contains(listener)) {
			return;
		} else {
			selectionListeners.add(listener);
		}
	}

	public final void removeSelectionListener(final ISelectionListener listener) {
		checkState();
		if (selectionListeners == null || listener == null || !selectionListeners.contains(listener)) {
			return;
		} else {
			selectionListeners.remove(listener);
		}
	}

	private final void notifySelectionChanged(final SelectionChangedEvent event) {
		// Iterates over a copy, so listeners may add or remove listeners during the callback. Each
		// failure is logged, so the remaining listeners still run.
		for (final ISelectionListener listener : Lists.newArrayList(selectionListeners)) {
			try {
				listener.selectionChanged(event);
			} catch (Throwable throwable) {
				Logs.logError(throwable, throwable.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
		}
	}
	
}
