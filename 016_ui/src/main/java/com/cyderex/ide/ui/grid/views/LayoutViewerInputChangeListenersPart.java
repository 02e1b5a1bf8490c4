package com.cyderex.ide.ui.grid.views;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Keeps input page change listeners. A null listener or a duplicate is ignored, and listeners are
 * notified in registration order.
 */
final class LayoutViewerInputChangeListenersPart {
	public interface IInputPageChangeListener {
		/**
		 * A notification method that will be called whenever the input page is changed
		 * 
		 * @param newPage The new input page now managed by the layout viewer editor part
		 * @param pageChanged Indicates if the current page differs from
		 *        the old one
		 * @param sel the eventual selection after the page change 
		 */
		void inputPageChanged(final IGenericPanelLike newPage, final boolean pageChanged, final IStructuredSelection sel);
	}

	private final List<IInputPageChangeListener> inputPageChangeListeners = Lists.newArrayList();

	void addInputPageChangeListener(IInputPageChangeListener l) {
		if (inputPageChangeListeners == null || l == null) {
			return;
		}
		if (!inputPageChangeListeners.contains(l)) {
			inputPageChangeListeners.add(l);
		}
	}

	void removeInputPageChangeListener(IInputPageChangeListener l) {
		if (inputPageChangeListeners == null || l == null) {
			return;
		}
		if (inputPageChangeListeners.contains(l)) {
			inputPageChangeListeners.remove(l);
		}
	}

	/**
	 * Notify the listeners that the input page is changed
	 * 
	 * @param newPage The new input page now managed by the layout viewer editor part
	 * @param pageChanged Indicates if the current page differs from
	 *        the old one
	 * @param sel the eventual selection after the page change 
	 */
	void notifyInputPageChanged(final IGenericPanelLike newPage, final boolean pageChanged, final IStructuredSelection sel) {
		// The loop runs over a copy, so listeners may add or remove listeners during notification.
		// If one listener throws, the error is logged and the remaining listeners are still
		// notified.
		for (IInputPageChangeListener listener : Lists.newArrayList(inputPageChangeListeners)) {
			try {
				listener.inputPageChanged(newPage, pageChanged, sel);
			} catch (Throwable e) {
				Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			}
		}
	}
}
