/*
 * Bundle activator for this UI plugin. The platform creates it, the constructor publishes the
 * instance through a static field that getDefault returns, and stop clears that field again. It
 * also fills the plugin's image registry with the bundle's icons, keyed by the string form of each
 * XsdImages key.
 */
package com.cyderex.ide.xsd.ui;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class XsdUIPlugin extends AbstractUIPlugin {
	
	/**
	 * Used as the bundle id when loading icons, so it must match this bundle's symbolic name or
	 * imageDescriptorFromPlugin will not find the files.
	 */
	public static final String PLUGIN_ID = "com.cyderex.ide.xsd.ui";

	/**
	 * Shared instance, null before the activator is constructed and after stop. XsdProviderHelper
	 * reaches the bundle through it for its logs and error statuses, so those paths rely on the
	 * plugin being active.
	 */
	private static XsdUIPlugin plugin;
	
	public XsdUIPlugin() {
		// Set in the constructor rather than in start, so getDefault works as soon as the platform
		// has created the activator.
		plugin = this;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before the superclass shuts down, so the instance is no longer handed out while
		// stopping.
		plugin = null;
		super.stop(context);
	}

	public static XsdUIPlugin getDefault() {
		return plugin;
	}

	@Override
	protected void initializeImageRegistry(ImageRegistry reg) {
		reg.put(XsdImages.Key.ATTRIBUTE.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/attr_obj.png")); //$NON-NLS-1$
		reg.put(XsdImages.Key.COLLAPSE_ALL.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/clcl16/collapse_all.png")); //$NON-NLS-1$
		// The wizard banner image used by the XSD synchronization wizard's pages.
		reg.put(XsdImages.Key.XSD_SYNC_WIZBAN.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/wizban/xsd_sync_wiz.png")); //$NON-NLS-1$
		reg.put(XsdImages.Key.ENTITY.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/entity_obj.png")); //$NON-NLS-1$
		reg.put(XsdImages.Key.ENTITIES.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/entities_obj.png")); //$NON-NLS-1$
		reg.put(XsdImages.Key.EXPAND_ALL.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/clcl16/expand_all.png")); //$NON-NLS-1$
		reg.put(XsdImages.Key.KEY_ATTR.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/key_attr_obj.png")); //$NON-NLS-1$
		reg.put(XsdImages.Key.IMPORT.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ctool16/import.png")); //$NON-NLS-1$
		reg.put(XsdImages.Key.IMPORT_ALL.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ctool16/import_all.png")); //$NON-NLS-1$
		// The two arrow icons come from the ovr16 folder, the Eclipse convention for overlays
		// drawn on top of another icon, not for standalone use.
		reg.put(XsdImages.Key.IN_ARROW_OVR.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ovr16/in_stat.png")); //$NON-NLS-1$
		reg.put(XsdImages.Key.INOUT_ARROW_OVR.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ovr16/inout_stat.png")); //$NON-NLS-1$		
		reg.put(XsdImages.Key.PACKAGE.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/pkg_obj.png")); //$NON-NLS-1$
		reg.put(XsdImages.Key.PROPERTY.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/property_obj.png")); //$NON-NLS-1$
		reg.put(XsdImages.Key.REL.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/rel_obj.png")); //$NON-NLS-1$
		reg.put(XsdImages.Key.RELATIONSHIPS.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/rels_obj.png")); //$NON-NLS-1$
		reg.put(XsdImages.Key.FIELD.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/field_obj.png")); //$NON-NLS-1$
		reg.put(XsdImages.Key.SELECTION_FIELD.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/selection_field_obj.png")); //$NON-NLS-1$
		reg.put(XsdImages.Key.SUB_ENTITY.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/sub_entity_obj.png")); //$NON-NLS-1$
		reg.put(XsdImages.Key.MULTI_SELECTION_FIELD.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/multi_selection_field_obj.png")); //$NON-NLS-1$
		reg.put(XsdImages.Key.XSD.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/xsd_obj.png")); //$NON-NLS-1$
		reg.put(XsdImages.Key.XSD_ANNOTATION.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/xsd_annotation_obj.png")); //$NON-NLS-1$
		reg.put(XsdImages.Key.XSD_ELEMENT.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/xsd_element_obj.png")); //$NON-NLS-1$		
		reg.put(XsdImages.Key.XSD_EXTENSION.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/xsd_extension_obj.png")); //$NON-NLS-1$
		reg.put(XsdImages.Key.XSD_COMPLEX_TYPE.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/xsd_complex_type_obj.png")); //$NON-NLS-1$
		reg.put(XsdImages.Key.XSD_SIMPLE_TYPE.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/xsd_simple_type_obj.png")); //$NON-NLS-1$
		reg.put(XsdImages.Key.SERVICE_PORT.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/service_port_obj.png")); //$NON-NLS-1$
		reg.put(XsdImages.Key.SERVICE_OPERATION.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/service_operation_obj.png")); //$NON-NLS-1$
	}
	

}
