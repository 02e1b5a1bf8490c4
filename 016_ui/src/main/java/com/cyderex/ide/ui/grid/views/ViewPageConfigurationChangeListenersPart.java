/*
 * Holds the listeners for view page configuration changes and notifies them. Adding ignores null
 * and listeners already present by equals, and removing ignores null. Notification iterates a
 * copy, so a listener may add or remove listeners during its callback. A Throwable from one
 * listener is logged against the WRUIPlugin bundle, and the remaining listeners are still called.
 */
package com.cyderex.ide.ui.grid.views;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.List;

public final class ViewPageConfigurationChangeListenersPart {
	public interface IViewPageConfigurationChangeListener {
		/**
		 * A notification method that will be called when the current view page configuration is changed.
		 * 
		 * @param currentConf the current view page configuration
		 */
		void viewPageConfigurationChanged(final AbstractViewPageConfiguration<?> currentConf);
	}

	private final List<IViewPageConfigurationChangeListener> viewPageConfigurationChangeListeners = Lists.newArrayList();

	/**
	 * Package-private, so only classes in this package create the holder; others can only add and
	 * remove listeners.
	 */
	ViewPageConfigurationChangeListenersPart() {
	}

	public void addViewPageConfigurationChangeListener(IViewPageConfigurationChangeListener l) {
		if (viewPageConfigurationChangeListeners == null || l == null) {
			return;
		}
		if (!viewPageConfigurationChangeListeners.contains(l)) {
			viewPageConfigurationChangeListeners.add(l);
		}
	}

	void notifyViewPageConfigurationChanged(final AbstractViewPageConfiguration<?> currentConf) {
		// Listeners are called in the order they were added, each receiving the same
		// configuration.
		for (IViewPageConfigurationChangeListener listener : Lists.newArrayList(viewPageConfigurationChangeListeners)) {
			try {
				listener.viewPageConfigurationChanged(currentConf);
			} catch (Throwable e) {
				Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			}
		}
	}

	public void removeViewPageConfigurationChangeListener(IViewPageConfigurationChangeListener l) {
		if (viewPageConfigurationChangeListeners == null || l == null) {
			return;
		}
		if (viewPageConfigurationChangeListeners.contains(l)) {
			viewPageConfigurationChangeListeners.remove(l);
		}
	}

}
