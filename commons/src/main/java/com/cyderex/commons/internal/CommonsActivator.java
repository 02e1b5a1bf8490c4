package com.cyderex.commons.internal;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import com.cyderex.commons.eclipse.ui.CommonUIPlugin;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.startup.WRUIStartupPlugin;

/**
 * The framework's plug-ins (MF, MF UI, start-up, common UI) are built into one bundle: its activator
 * starts each of them with the bundle's context, in the order they build on each other.
 */
public class CommonsActivator implements BundleActivator {

	private final List<Plugin> plugins = new ArrayList<Plugin>();

	@Override
	public void start(BundleContext context) throws Exception {
		plugins.add(new CommonUIPlugin());
		plugins.add(new WRUIStartupPlugin());
		plugins.add(new MFPlugin());
		plugins.add(new MFUIPlugin());
		for (Plugin plugin : plugins) {
			plugin.start(context);
		}
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		for (int i = plugins.size() - 1; i >= 0; i--) {
			plugins.get(i).stop(context);
		}
		plugins.clear();
	}
}
