/*
 * Bundle activator for the mobile UI plug-in. It keeps the single instance in a static field,
 * which is set when the framework constructs it and cleared on stop. getDefault returns null
 * before construction and after stop. initializeImageRegistry registers each image key's string
 * form with a descriptor for an icon in this bundle. AbstractUIPlugin calls it when the image
 * registry is first requested.
 */
package com.cyderex.ide.mobile.ui;

import com.cyderex.ide.mobile.ui.MobileUIImages.Key;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class MobileUIPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.cyderex.ide.mobile.ui"; //$NON-NLS-1$

	// The shared instance
	private static MobileUIPlugin plugin;

	public MobileUIPlugin() {
		// Assigned in the constructor rather than in start, so getDefault already returns this
		// instance before the bundle has started.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Cleared before the superclass stops, so callers reaching getDefault after shutdown get
		// null instead of a stopping plug-in.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static MobileUIPlugin getDefault() {
		return plugin;
	}

	/**
	 * Entries are stored under Key.toString(), so any lookup in the registry must use that same
	 * string form of the key. The icon paths are relative to this plug-in's root. For example,
	 * EXPAND_ALL maps to the clcl16 expand icon that ExpandCollapseAction shows.
	 */
	protected void initializeImageRegistry(ImageRegistry reg) {
		reg.put(Key.ATTRIBUTE.toString(), imageDescriptorFromPlugin(PLUGIN_ID,
				"icons/full/obj16/attr_obj.png"));

		reg.put(Key.COLLAPSE_ALL.toString(), imageDescriptorFromPlugin(PLUGIN_ID,
				"icons/full/clcl16/collapse_all.png"));

		reg.put(Key.MOBILE_SYNC_WIZBAN.toString(), imageDescriptorFromPlugin(PLUGIN_ID,
				"icons/full/wizban/mobile_sync_wiz.png"));

		reg.put(Key.CLASS.toString(), imageDescriptorFromPlugin(PLUGIN_ID,
				"icons/full/obj16/class_obj.png"));

		reg.put(Key.CLASSES.toString(), imageDescriptorFromPlugin(PLUGIN_ID,
				"icons/full/obj16/classes_obj.png"));

		reg.put(Key.EXPAND_ALL.toString(), imageDescriptorFromPlugin(PLUGIN_ID,
				"icons/full/clcl16/expand_all.png"));

		reg.put(Key.KEY_ATTR.toString(), imageDescriptorFromPlugin(PLUGIN_ID,
				"icons/full/obj16/key_attr_obj.png"));

		reg.put(Key.IMPORT.toString(), imageDescriptorFromPlugin(PLUGIN_ID,
				"icons/full/ctool16/import.png"));

		reg.put(Key.IMPORT_ALL.toString(), imageDescriptorFromPlugin(PLUGIN_ID,
				"icons/full/ctool16/import_all.png"));

		reg.put(Key.IN_ARROW_OVR.toString(), imageDescriptorFromPlugin(PLUGIN_ID,
				"icons/full/ovr16/in_stat.png"));

		reg.put(Key.INOUT_ARROW_OVR.toString(), imageDescriptorFromPlugin(PLUGIN_ID,
				"icons/full/ovr16/inout_stat.png"));

		reg.put(Key.PACKAGE.toString(), imageDescriptorFromPlugin(PLUGIN_ID,
				"icons/full/obj16/pkg_obj.png"));

		reg.put(Key.PROPERTY.toString(), imageDescriptorFromPlugin(PLUGIN_ID,
				"icons/full/obj16/property_obj.png"));
		
		reg.put(Key.ASSOCIATION.toString(), imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/full/obj16/association_obj.png"));
		
		reg.put(Key.ASSOCIATIONS.toString(), imageDescriptorFromPlugin(PLUGIN_ID,
				"icons/full/obj16/associations_obj.png"));
		
		reg.put(Key.SUB_CLASS.toString(), imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/full/obj16/sub_domainClass_obj.png"));

		reg.put(Key.NO_CHANGES.toString(), imageDescriptorFromPlugin(PLUGIN_ID,
		"icons/full/obj16/nochanges_obj.png"));
		
		reg.put(Key.DATA_SERVICES.toString(), imageDescriptorFromPlugin(PLUGIN_ID,
		"icons/full/obj16/data_services_obj.png"));
		
		reg.put(Key.USER_SERVICES.toString(), imageDescriptorFromPlugin(PLUGIN_ID,
		"icons/full/obj16/user_services_obj.png"));
	}
}
