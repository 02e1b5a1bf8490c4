package com.cyderex.ide.core;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the core plug-in (com.cyderex.ide.core).
 */
public class WRCorePlugin extends Plugin {

	public static final String PLUGIN_ID = "com.cyderex.ide.core";

	/** The model elements' base class: loading it registers the clipboard handlers of the model. */
	private static final String ELEMENT_BASE_CLASS = "com.cyderex.ide.internal.model.WebMLElement";

	private static WRCorePlugin plugin;

	public WRCorePlugin() {
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static WRCorePlugin getDefault() {
		return plugin;
	}

	/**
	 * The clipboard handler registered for the public type in the "webml" model, or null.
	 */
	public AbstractMFClipboardHandler getClipboardHandler(Class<? extends IMFElement> publicType) {
		try {
			Class.forName(ELEMENT_BASE_CLASS, true, WRCorePlugin.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		return (AbstractMFClipboardHandler) MFRegistry.getClipboardHandlers("webml").get(publicType);
	}
}
