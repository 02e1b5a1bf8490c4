/*
 * Bundle activator whose instance getDefault exposes: start publishes it after the superclass has
 * started, and stop clears it first, so getDefault returns null while the bundle is not active.
 */
package com.cyderex.ide.debug.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the web debug UI bundle.
 */
public final class WebDebugUI extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.cyderex.ide.debug.ui"; //$NON-NLS-1$

	private static WebDebugUI plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static WebDebugUI getDefault() {
		return plugin;
	}
}
