package com.cyderex.ide.ui.samples;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the samples bundle, which holds the sample projects under Resources/.
 */
public class WRSamplesPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.cyderex.ide.ui.samples"; //$NON-NLS-1$

	private static WRSamplesPlugin plugin;

	public WRSamplesPlugin() {
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static WRSamplesPlugin getDefault() {
		return plugin;
	}
}
