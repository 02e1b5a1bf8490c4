/*
 * Bundle activator for the units plug-in. It holds the one shared instance, lazily builds one
 * model manager per components project type, and passes listener registration and shutdown on to
 * all of those managers. While the plug-in is started, a nested workspace listener removes builder
 * output for projects that are about to be closed or deleted, choosing the builders by the
 * project's natures. Static lookups such as getUnitModel and findBundleProjectByDirectory go
 * through getDefault, so they work only between construction and stop.
 */
package com.cyderex.ide.units;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.core.resources.AbstractIncrementalBuilder;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.core.IComponentModelChangedListener;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginsModelManager;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.internal.core.ComponentsModelManager;
import com.cyderex.ide.units.internal.core.PropertyTypesCollector;
import com.cyderex.ide.units.internal.core.resources.MobileComponentsBuilder;
import com.cyderex.ide.units.internal.core.resources.UnitsBuilder;
import com.cyderex.ide.units.internal.core.resources.WebComponentsBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class UnitsPlugin extends AbstractUIPlugin {

    /**
     * Shared instance, set by the constructor and cleared in stop; getDefault returns it, so it is
     * null outside that window.
     */
    private static UnitsPlugin plugin;
    
    /** The plug-in ID */
    public static final String PLUGIN_ID = "com.cyderex.ide.units"; //$NON-NLS-1$
    
    /**
     * Built on first use by getComponentsModelManagers and never replaced afterwards; all access
     * goes through that synchronized method.
     */
    private Map<ComponentsProjectType, IPluginsModelManager> fComponentsModelManagerByType= null;

    /**
     * Registered in start and removed in stop; it is null once the plug-in has stopped.
     */
    private IResourceChangeListener fBuildCleaner;

    public UnitsPlugin() {
        plugin = this;
    }

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        fBuildCleaner = new ComponentsBuildCleaner();
        // The mask limits the listener to project close and delete notifications, which are the
        // only event types ComponentsBuildCleaner acts on.
        ResourcesPlugin.getWorkspace().addResourceChangeListener(fBuildCleaner, IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.PRE_DELETE);
    }

    /**
     * Fails through the precondition in getComponentsModelManager if type is null or has no
     * manager.
     */
    public static IPluginModel getUnitModel(ComponentsProjectType type) {
        return getDefault().getComponentsModelManager(type).getUnitModel();
    }

    /** The model of the legacy (5.x "units", WEB_OLD) components projects. */
    public static IPluginModel getUnitModel() {
        return getUnitModel(ComponentsProjectType.WEB_OLD);
    }

    /**
     * Synchronized so that concurrent first callers share a single map. It then checks that each
     * manager reports the same type as its key, and throws IllegalStateException if one does not.
     */
    private final synchronized Map<ComponentsProjectType,IPluginsModelManager> getComponentsModelManagers() {
        if (fComponentsModelManagerByType == null) {
            fComponentsModelManagerByType = computeModelManagers();
            Preconditions.checkNotNull(fComponentsModelManagerByType);
            for (Map.Entry<ComponentsProjectType, IPluginsModelManager> entry : fComponentsModelManagerByType.entrySet()) {
                Preconditions.checkState(entry.getKey() == entry.getValue().getComponentsProjectType());
            }
        }
        return fComponentsModelManagerByType;
    }
    
    
    /**
     * Creates one manager for each of WEB_OLD, WEB and MOBILE. The immutable map keeps this
     * insertion order, which is also the order in which listeners are added and managers are shut
     * down.
     */
    private static Map<ComponentsProjectType, IPluginsModelManager> computeModelManagers() {
        return ImmutableMap.<ComponentsProjectType,IPluginsModelManager>builder()
            .put(ComponentsProjectType.WEB_OLD, new ComponentsModelManager(ComponentsProjectType.WEB_OLD))
            .put(ComponentsProjectType.WEB, new ComponentsModelManager(ComponentsProjectType.WEB))
            .put(ComponentsProjectType.MOBILE, new ComponentsModelManager(ComponentsProjectType.MOBILE))
        .build();
    }

    private IPluginsModelManager getComponentsModelManager(ComponentsProjectType type) {
        Preconditions.checkNotNull(type);
        IPluginsModelManager componentsModelManager = getComponentsModelManagers().get(type);
        Preconditions.checkNotNull(componentsModelManager, "Missing model for type %s", type);
        return componentsModelManager;
    }

    private Collection<IPluginsModelManager> getAllComponentsModelmanagers() {
        return getComponentsModelManagers().values();
    }

    /**
     * The same listener is added to every manager, so it hears changes from all three project
     * types; remove it with removeModelChangedListener.
     */
    public void addModelChangedListener(IComponentModelChangedListener listener) {
        for (IPluginsModelManager componentsModelManager : getAllComponentsModelmanagers()) {
            componentsModelManager.addModelChangedListener(listener);
        }
    }

    public void removeModelChangedListener(IComponentModelChangedListener listener) {
        for (IPluginsModelManager componentsModelManager : getAllComponentsModelmanagers()) {
            componentsModelManager.removeModelChangedListener(listener);
        }
    }

    /**
     * Detaches the workspace listener first, so no close or delete event reaches a stopping
     * plug-in. It then clears the shared instance and shuts each model manager down before the
     * superclass stops the bundle.
     */
    public void stop(BundleContext context) throws Exception {
        if (fBuildCleaner != null) {
            ResourcesPlugin.getWorkspace().removeResourceChangeListener(fBuildCleaner);
            fBuildCleaner = null;
        }
        plugin = null;
        for (IPluginsModelManager componentsModelManager : getAllComponentsModelmanagers()) {
            componentsModelManager.shutdown();
        }
        super.stop(context);
    }

    public static UnitsPlugin getDefault() {
        return plugin;
    }
    
    /**
     * Returns the named section of the plug-in's dialog settings. On the first call for a key it
     * creates and attaches an empty section, so callers never get null.
     */
    public IDialogSettings retrieveDialogSettings(String dialogSettingsKey) {
        IDialogSettings globalSettings = getDialogSettings();
        IDialogSettings settings = globalSettings.getSection(dialogSettingsKey);
        if (settings == null) {
            settings = globalSettings.addNewSection(dialogSettingsKey);
        }
        return settings;
    }

    /**
     * Static shortcut that delegates to the PropertyTypesCollector singleton.
     */
    public static Collection<String> getPropertyHolderQualifiedNamesByType(IPluginProperty.IPropertyType type) {
        return PropertyTypesCollector.INSTANCE.getPropertyHolderQualifiedNamesByType(type);
    }
    
    /**
     * Workspace listener that, before a project is closed or deleted, cleans the output of each
     * builder whose nature the project has. A project with two of these natures gets both builders
     * cleaned.
     */
    private static final class ComponentsBuildCleaner implements IResourceChangeListener {

        public void resourceChanged(IResourceChangeEvent event) {
            try {
                switch (event.getType()) {
                    case IResourceChangeEvent.PRE_DELETE:
                    case IResourceChangeEvent.PRE_CLOSE:
                       if (event.getResource() instanceof IProject) {
                           IProject project = (IProject)event.getResource();
                           if (ProjectNatures.hasNature(project,  "com.cyderex.ide.units.wrunitsnature")) {
                               AbstractIncrementalBuilder.cleanRemoved(project, new NullProgressMonitor(), UnitsBuilder.class);
                           }
                           if (ProjectNatures.hasNature(project,  "com.cyderex.ide.units.webcomponentsnature")) {
                               AbstractIncrementalBuilder.cleanRemoved(project, new NullProgressMonitor(), WebComponentsBuilder.class);
                           }
                           if (ProjectNatures.hasNature(project,  "com.cyderex.ide.units.mobilecomponentsnature")) {
                               AbstractIncrementalBuilder.cleanRemoved(project, new NullProgressMonitor(), MobileComponentsBuilder.class);
                           }
                       }
                       break;
                }
            } catch (CoreException e) {
                Logs.logError(e, UnitsPlugin.getDefault().getBundle());
            }
        }
    }
    
    /**
     * Maps a directory inside a components project to its unit project. The parent must be named
     * Components or Events, and the grandparent is taken as the project root; for
     * /ws/proj/Components/Button the root is /ws/proj. The root's canonical path is looked up in
     * each type's model in enum order, and the first match wins. Returns null when the parent name
     * does not match, the root is missing, or no model knows the path.
     */
    public static IUnitProject findBundleProjectByDirectory(File dir) {
        // check the parent dir
        String parentFileName = dir.getParentFile().getName();
        if(!(parentFileName.equals("Components") || parentFileName.equals("Events"))) {
            return null;
        }
        File prjDir = dir.getParentFile().getParentFile();
        if(prjDir==null) {
            return null;
        }
        String path = null;
        try {
            path = prjDir.getCanonicalPath();
        } catch (IOException e) {
            // Throwables.propagate rethrows the IOException wrapped in a RuntimeException, so the
            // lookup below never runs with a null path.
            Throwables.propagate(e);
        }
        for(ComponentsProjectType type : ComponentsProjectType.values()) {
            final IUnitProject compProject = getUnitModel(type).getUnitProjectByAbsolutePath(path);
            if (compProject != null) {
                return compProject;
            }
        }
        
        return null;
    }
}
