/*
 * Creates its mobile model and native plugin explorers lazily on first request, then returns that
 * same instance. Both accessors synchronize on this explorer, so concurrent first calls build only
 * one of each.
 */
package com.cyderex.model.query.mobile;

import com.cyderex.model.query.Context;
import com.cyderex.model.query.Explorer;

/**
 * The explorer of mobile projects.
 */
public class MobileExplorer extends Explorer {

	private MobileModelExplorer mobileModel;
	private NativePluginsExplorer nativePlugins;

	public MobileExplorer(Context context) {
		super(context);
	}

	public synchronized MobileModelExplorer mobileModel() {
		if (mobileModel == null) {
			mobileModel = new MobileModelExplorer(this);
		}
		return mobileModel;
	}

	public synchronized NativePluginsExplorer nativePlugins() {
		if (nativePlugins == null) {
			nativePlugins = new NativePluginsExplorer(this);
		}
		return nativePlugins;
	}
}
