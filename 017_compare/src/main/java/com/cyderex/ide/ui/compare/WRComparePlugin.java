/*
 * Plugin activator that keeps a static handle to itself and lazily builds the single compare
 * manager it hands out.
 */
package com.cyderex.ide.ui.compare;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public final class WRComparePlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.cyderex.ide.ui.compare";

	private static WRComparePlugin plugin;

	private IMFCompareManager compareManager;

	public WRComparePlugin() {
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// getDefault returns null after stop, so callers must not use it past shutdown.
		plugin = null;
		super.stop(context);
	}

	public static WRComparePlugin getDefault() {
		return plugin;
	}

	public IMFCompareManager getCompareManager() {
		// Created on first request and reused after, so every caller shares one manager.
		if (compareManager == null) {
			compareManager = new WRCompareManager();
		}
		return compareManager;
	}
	
}
