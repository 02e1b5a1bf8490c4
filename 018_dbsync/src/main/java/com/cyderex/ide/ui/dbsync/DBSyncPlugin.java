/*
 * Activator of the synchronization UI bundle. It keeps the running instance in a static field for
 * getDefault, registers every icon descriptor used by DBSyncImages under the enum names of its
 * keys, and offers a static entry point that starts a database synchronization. DBSyncImages
 * reaches the registry only through getDefault, so its methods need the plugin to be constructed
 * and not yet stopped. Synchronization is handed to a fresh DatabaseSynchronizer per call, run
 * either silently against a progress monitor or through its wizard.
 */
package com.cyderex.ide.ui.dbsync;

import com.cyderex.ide.model.IDatabase;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class DBSyncPlugin extends AbstractUIPlugin {
	public static final String PLUGIN_ID = "com.cyderex.ide.ui.dbsync";

	/**
	 * Set by the constructor, which the platform runs when it activates the bundle, and cleared in
	 * stop; null outside that span.
	 */
	private static DBSyncPlugin plugin;

	public DBSyncPlugin() {
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared first, so getDefault returns null from here on.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Null before construction or after stop; DBSyncImages dereferences the result without a
	 * check, so its methods must only run while the plugin is active.
	 */
	public static DBSyncPlugin getDefault() {
		return plugin;
	}

	/**
	 * Called by AbstractUIPlugin the first time getImageRegistry is used. It stores only
	 * descriptors, so each icon file is loaded when its image is first requested. Keys are the
	 * enum names, which is what DBSyncImages.get and getDescriptor look up, so a Key constant
	 * added without a matching put here gets null from get.
	 */
	@Override
	protected void initializeImageRegistry(ImageRegistry reg) {
		// Paths are resolved inside this bundle, identified by PLUGIN_ID.
		reg.put(DBSyncImages.Key.ATTRIBUTE.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/attr_obj.png"));
		reg.put(DBSyncImages.Key.COLLAPSE_ALL.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/clcl16/collapse_all.png"));
		reg.put(DBSyncImages.Key.DATA_SERVICES_MAPPING.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/data_services_mapping_obj.png"));
		reg.put(DBSyncImages.Key.DB_SYNC_WIZBAN.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/wizban/db_sync_wiz.png"));
		reg.put(DBSyncImages.Key.DER_ATTRIBUTE.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/der_attr_obj.png"));
		reg.put(DBSyncImages.Key.DER_ENTITY.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/der_entity_obj.png"));
		reg.put(DBSyncImages.Key.DER_REL.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/der_rel_obj.png"));
		reg.put(DBSyncImages.Key.ENTITY.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/entity_obj.png"));
		reg.put(DBSyncImages.Key.ENTITIES.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/entities_obj.png"));
		reg.put(DBSyncImages.Key.ERROR_OVR.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ovr16/error_ovr.png"));
		reg.put(DBSyncImages.Key.EXPAND_ALL.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/clcl16/expand_all.png"));
		reg.put(DBSyncImages.Key.EXPORT_ALL.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ctool16/export_all.png"));
		reg.put(DBSyncImages.Key.FK.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/fk_obj.png"));
		reg.put(DBSyncImages.Key.FKCOL.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/fk_col_obj.png"));
		reg.put(DBSyncImages.Key.KEY_ATTR.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/key_attr_obj.png"));
		reg.put(DBSyncImages.Key.GEN_SQL_WIZBAN.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/wizban/generate_sql_wiz.png"));
		reg.put(DBSyncImages.Key.IMPORT_ALL.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ctool16/import_all.png"));
		reg.put(DBSyncImages.Key.IGNORE_INDEXES.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ctool16/ignore_indexes.png"));
		reg.put(DBSyncImages.Key.IGNORE_FKS.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ctool16/ignore_fks.png"));
		reg.put(DBSyncImages.Key.IN_ARROW_OVR.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ovr16/in_stat.png"));
		reg.put(DBSyncImages.Key.INCOMING_FILTER.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ctool16/incoming_filter.png"));
		reg.put(DBSyncImages.Key.INDEX.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/index_obj.png"));
		reg.put(DBSyncImages.Key.JOB_STORE_MAPPING.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/job_store_mapping_obj.png"));
		reg.put(DBSyncImages.Key.NO_FILTER.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ctool16/no_filter.png"));
		reg.put(DBSyncImages.Key.OUT_ARROW_OVR.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ovr16/out_stat.png"));
		reg.put(DBSyncImages.Key.OUTGOING_FILTER.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ctool16/outgoing_filter.png"));
		reg.put(DBSyncImages.Key.PKCOL.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/pk_col_obj.png"));
		reg.put(DBSyncImages.Key.REL.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/rel_obj.png"));
		reg.put(DBSyncImages.Key.RELATIONSHIPS.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/rels_obj.png"));
		reg.put(DBSyncImages.Key.RELTABLE.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/rel_table_obj.png"));
		reg.put(DBSyncImages.Key.SUB_ENTITY.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/sub_entity_obj.png"));
		reg.put(DBSyncImages.Key.VIEW.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/view_obj.png"));
		reg.put(DBSyncImages.Key.WARN_OVR.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ovr16/warning_ovr.png"));
	}

	/**
	 * Builds a new DatabaseSynchronizer for the project and database on each call and runs it; any
	 * exception it throws passes straight to the caller.
	 */
	public static void synchronizeDatabase(IProject project, IDatabase database, boolean silent, IProgressMonitor monitor)
	throws Exception {
		DatabaseSynchronizer dbSynchronizer = new DatabaseSynchronizer(project, database);
		// Silent mode runs without the wizard and reports to the given monitor; otherwise the
		// wizard runs and the monitor is not used.
		if ( silent ) {
			dbSynchronizer.executeSilent(monitor);
		} else {
			dbSynchronizer.executeWizard();
		}
	}
}
