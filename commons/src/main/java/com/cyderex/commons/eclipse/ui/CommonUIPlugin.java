package com.cyderex.commons.eclipse.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/** The activator of the commons bundle: its dialog settings, preferences and log. */
public class CommonUIPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.cyderex.commons";

	private static CommonUIPlugin plugin;

	public CommonUIPlugin() {
	}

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

	/** The running instance; null when the bundle has not been started (outside the platform). */
	public static CommonUIPlugin getDefault() {
		return plugin;
	}
}
