/*
 * Activator for the styles plug-in. On start it registers a workspace listener for project close
 * and delete and creates an output-folder renaming manager; stop tears these down, along with the
 * lazily built style model manager and the proxy-service tracker. Static helpers map a project's
 * nature id to an application type or a styling profile. The web and mobile profiles are built
 * from generator code on first request and cached in static fields. The constructor sets the
 * shared instance and stop clears it, so helpers that go through getDefault need the plug-in
 * active.
 */
package com.cyderex.ide.styles;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.generator.mobile.Generator;
import com.cyderex.ide.styles.core.IStyleModel;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.core.StyleModelManager;
import com.cyderex.ide.styles.internal.core.StyleModel;
import com.cyderex.ide.styles.internal.core.resources.StyleBuildCleaner;
import com.cyderex.ide.styles.internal.editors.ResourceModel;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.model.ApplicationType;
import com.cyderex.model.layout.StylePageType;
import com.cyderex.model.query.StylingProfile;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The activator class controls the plug-in life cycle
 */
public class StylesPlugin extends AbstractUIPlugin {
	
	/**
	 * Iterated by getAllStyleProjects and getStylingProfile(IProject); as a HashSet its iteration
	 * order is not defined, so for a project carrying several of these natures the one found first
	 * is not fixed.
	 */
	public static final Collection<String> STYLE_PROJECT_NATURE_IDS = Sets.newHashSet(new String[] { "com.cyderex.ide.styles.wrstylenature", "com.cyderex.ide.styles.webstylenature", "com.cyderex.ide.styles.mobilestylenature" });

	// The plug-in ID
	public static final String PLUGIN_ID = "com.cyderex.ide.styles"/*
																		 * NON-NLS-1
																		 */;

	// The shared instance
	private static StylesPlugin plugin;

	/**
	 * Null until getStyleModelManager first runs; stop shuts it down only if it was created.
	 */
	private StyleModelManager styleModelManager;

	/**
	 * Opened on the first getProxyService call and closed in stop.
	 */
	private ServiceTracker tracker;

	/**
	 * Registered in start and removed in stop; stop nulls it so a second removal is skipped.
	 */
	private StyleBuildCleaner buildCleaner;

	/**
	 * Created in start and disposed in stop with the same workspace it was built from.
	 */
	private OutputFolderRenamingManager outputFolderRenamingManager;
	
	/**
	 * Filled on first request by getMobileStylingProfile and kept after stop, since stop does not
	 * reset it.
	 */
	private static StylingProfile MOBILE_STYLING_PROFILE;
	
	/**
	 * Filled on first request by getWebStylingProfile; like the mobile profile it outlives stop.
	 */
	private static StylingProfile WEB_STYLING_PROFILE;

	/**
	 * The constructor
	 */
	public StylesPlugin() {
		// Publishes the instance for getDefault before start has run.
		plugin = this;
	}
	
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		buildCleaner = new StyleBuildCleaner();
		// The two event types are OR-ed into one mask, so the cleaner is called only before a
		// project is closed or deleted.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(buildCleaner, IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.PRE_DELETE);
		outputFolderRenamingManager = new OutputFolderRenamingManager(ResourcesPlugin.getWorkspace());

	}

	/**
	 * Goes through getDefault, so it throws NullPointerException when the plug-in is not active;
	 * the first call also builds and initialises the manager.
	 */
	public static IStyleModel getStyleModel() {
		return getDefault().getStyleModelManager().getStyleModel();
	}

	public static List<IStyleProject> getAllStyleProjects() {
		// The cast to StyleModel throws ClassCastException if the manager ever returns another
		// IStyleModel implementation.
		StyleModel styleModel = (StyleModel) getStyleModel();		
		List<IStyleProject> prjs = Lists.newArrayList();
		for(String natureId : STYLE_PROJECT_NATURE_IDS) {
			// One query per nature id; the results of all three are appended into one list.
			prjs.addAll(styleModel.getStyleProjects(natureId, null, false));
		}
		return prjs;
	}

	/**
	 * Synchronized so concurrent first callers create one manager, and init finishes before any
	 * caller receives it.
	 */
	public synchronized StyleModelManager getStyleModelManager() {
		if (styleModelManager == null) {
			styleModelManager = new StyleModelManager();
			styleModelManager.init();
		}
		return styleModelManager;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Teardown order: shut down the model, clear the shared instance, close the tracker,
		// remove the listener, dispose the renaming manager, and call super.stop last.
		if (styleModelManager != null) {
			styleModelManager.shutdown();
		}
		plugin = null;
		if (tracker != null) {
			// Any Throwable from close is logged so the remaining teardown steps still run.
			try {
				tracker.close();
			} catch (Throwable e) {
				Logs.logError(e, getBundle());
			}
		}
		if (buildCleaner != null) {
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(buildCleaner);
			buildCleaner = null;
		}
		if (outputFolderRenamingManager != null) {
			outputFolderRenamingManager.dispose(ResourcesPlugin.getWorkspace());
			outputFolderRenamingManager = null;
		}
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return The shared instance
	 */
	public static StylesPlugin getDefault() {
		return plugin;
	}

	public IProxyService getProxyService() {
		// The tracker is created and opened on first use; getService returns null when no
		// IProxyService is registered.
		if (tracker == null) {
			tracker = new ServiceTracker(getBundle().getBundleContext(), IProxyService.class.getName(), null);
			tracker.open();
		}
		return (IProxyService) tracker.getService();
	}

	/**
	 * Returns the section for the key, adding an empty one on first use, so callers get a section
	 * to read and write.
	 */
	public IDialogSettings retrieveDialogSettings(String dialogSettingsKey) {
		IDialogSettings globalSettings = getDialogSettings();
		IDialogSettings settings = globalSettings.getSection(dialogSettingsKey);
		if (settings == null) {
			settings = globalSettings.addNewSection(dialogSettingsKey);
		}
		return settings;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#initializeImageRegistry(org.eclipse.jface.resource.ImageRegistry)
	 */
	@Override
	protected void initializeImageRegistry(ImageRegistry reg) {
		// Each key maps to an icon path inside this bundle; the descriptors are resolved from
		// PLUGIN_ID.
		reg.put(StylesImages.Key.ADD_STYLE_PROJECT_WIZBAN.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/wizban/add_style_prj_wiz.png"));
		reg.put(StylesImages.Key.ELEMENT_LAYOUT_NODE.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/cview16/element_node.png"));
		reg.put(StylesImages.Key.ADD_TEMPLATE_WIZBAN.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/wizban/add_template_wiz.png"));
		reg.put(StylesImages.Key.CELL.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/obj16/cell_obj.png"));
		reg.put(StylesImages.Key.CUSTOM_LOCATION.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/obj16/custom_loc_obj.png"));
		reg.put(StylesImages.Key.DEFINED_PARAMETER.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/obj16/def_param_obj.png"));
		reg.put(StylesImages.Key.GRID.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/obj16/grid_obj.png"));
		reg.put(StylesImages.Key.PARAMETER.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/obj16/param_obj.png"));
		reg.put(StylesImages.Key.PREVIEW.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/ctool16/preview.png"));
		reg.put(StylesImages.Key.ROW.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/obj16/row_obj.png"));
		reg.put(StylesImages.Key.STYLE.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/obj16/style_obj.png"));
		reg.put(StylesImages.Key.STYLE_PLUGIN.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/obj16/style_plugin_obj.png"));
		reg.put(StylesImages.Key.STYLE_PROJECT.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/obj16/style_prj_obj.png"));
		reg.put(StylesImages.Key.W3CVALIDATOR.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/ctool16/w3c.png"));
		reg.put(StylesImages.Key.ATTRIBUTE_LAYOUT.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/obj16/attr_layout_obj.png"));
		reg.put(StylesImages.Key.CELL_LAYOUT.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/obj16/cell_layout_obj.png"));
		reg.put(StylesImages.Key.FIELD_LAYOUT.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/obj16/field_layout_obj.png"));
		reg.put(StylesImages.Key.FRAME_LAYOUT.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/obj16/frame_layout_obj.png"));
		reg.put(StylesImages.Key.GRID_LAYOUT.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/obj16/grid_layout_obj.png"));
		reg.put(StylesImages.Key.LINK_LAYOUT.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/obj16/link_layout_obj.png"));
		reg.put(StylesImages.Key.EVENT_LAYOUT.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/obj16/event_layout_obj.png"));
		reg.put(StylesImages.Key.PAGE_LAYOUT.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/obj16/page_layout_obj.png"));
		reg.put(StylesImages.Key.SCREEN_LAYOUT.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/obj16/screen_layout_obj.png"));
		reg.put(StylesImages.Key.UNIT_LAYOUT.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/obj16/unit_layout_obj.png"));
		reg.put(StylesImages.Key.UNIT_LAYOUT.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/obj16/unit_layout_obj.png"));
		reg.put(StylesImages.Key.ERROR_PAGE.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/obj16/error_page_obj.png"));
		reg.put(StylesImages.Key.EXPIRE_PAGE.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/obj16/expire_page_obj.png"));
		reg.put(StylesImages.Key.LOGIN_PAGE.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/obj16/login_page_obj.png"));
		reg.put(StylesImages.Key.PARAMETER_OVR.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/ovr16/param_ovr.png"));
		reg.put(StylesImages.Key.STYLE_OVR.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/ovr16/style_ovr.png"));
		// Palette
		reg.put(StylesImages.Key.JAVA_SCRIPT.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/obj16/java_script_obj.png"));
		// Palette icons for the script, stylesheet and tag entries follow the same key-to-path
		// pattern.
		reg.put(StylesImages.Key.CSS_STYLESHEET.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/obj16/css_stylesheet_obj.png"));
		reg.put(StylesImages.Key.ANGURAL_TAG.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/obj16/angular_tag_obj.png"));
		reg.put(StylesImages.Key.ANGURAL_ATTR.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/obj16/angular_attr_obj.png"));
		reg.put(StylesImages.Key.ANGURAL_ATTR_REQ.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/obj16/angular_attr_req_obj.png"));
		reg.put(StylesImages.Key.HTML5_TAG.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/obj16/html5_tag_obj.png"));
	}
	
	/**
	 * Checks IStylesConstants.STYLE_PROJECT_NATURES in its own order and returns the first nature
	 * the project has, or null when it has none.
	 */
	public static String getStyleProjecNature(IProject project) {
		for (String id : IStylesConstants.STYLE_PROJECT_NATURES) {
			if (ProjectNatures.hasNature(project, id))
				return id;
		}
		return null;
	}
	
	/**
	 * Builds each expected ending as the type's file suffix plus ".page"; for a type whose suffix
	 * is "_x", the name "main_x.page" matches while "main.page" does not.
	 */
	public static boolean hasPageExtension(String name) {
		for (StylePageType type : StylePageType.values()) {
			if (name.endsWith(type.getFileSuffix() + '.' + "page")) {
				return true;
			}
		}
		return false;
	}
	
	public static void replaceProjectNameIntoResourcesPath(Document layoutDoc, String oldProjectName, String newProjectName) {
		// Delegates to ResourceModel, which rewrites the project name in the layout document's
		// resource paths.
		ResourceModel.replaceProjectNameIntoResourcesPath(layoutDoc, oldProjectName, newProjectName);
	}

	/**
	 * The literal is on the left of equals, so a null nature id does not raise
	 * NullPointerException and falls through to the RuntimeException.
	 */
	public static ApplicationType getApplicationType(String natureId) {
		if("com.cyderex.ide.styles.wrstylenature".equals(natureId)) {
			return ApplicationType.WEB;
		} else if("com.cyderex.ide.styles.webstylenature".equals(natureId)) {
			return ApplicationType.WEB_CLIENT;
		} else if("com.cyderex.ide.styles.mobilestylenature".equals(natureId)) {
			return ApplicationType.MOBILE;
		} else {
			throw new RuntimeException("Unsupported nature " + natureId);
		}
	}

	public static boolean supportComponent(ApplicationType applicationType, ITopPluginType unitType) {		
		// True only when the unit's plugin model type has exactly the given application type.
		if (unitType.getPluginModel().getType().applicationType ==  applicationType) {
			return true;
		}
		return false;
	}
	
	public static String getDefaultStyleProjectName(IProject project) {
		// Resolves the profile from the project's nature and returns its default style; throws
		// when no listed nature is present.
		return getStylingProfile(project).getDefaultStyle();
	}

	public static String getDefaultStyleProjectName(String natureId) {
		return getStylingProfile(natureId).getDefaultStyle();
	}
	
	public static StylingProfile getStylingProfile(IProject project){
		// Returns the profile for the first listed nature the project has; a project whose found
		// nature is the web style nature reaches getStylingProfile(String), which throws for it.
		for (String id : STYLE_PROJECT_NATURE_IDS) {
			if (ProjectNatures.hasNature(project, id)) {
				return getStylingProfile(id);
			}
		}
		throw new RuntimeException("Unsupported nature for project " + project);
	}

	public static StylingProfile getStylingProfile(String natureId) {
		// Only the wr and mobile natures have a profile here: wr maps to the web profile, mobile
		// to the mobile profile, and every other id, including null, throws.
		if("com.cyderex.ide.styles.wrstylenature".equals(natureId)) {
			return getWebStylingProfile();
		} else if("com.cyderex.ide.styles.mobilestylenature".equals(natureId)) {
			return getMobileStylingProfile();
		} else {
			throw new RuntimeException("Unsupported nature " + natureId);
		}
	}
	
	private static StylingProfile getMobileStylingProfile() {
		if(MOBILE_STYLING_PROFILE == null) {
			// checkNotNull throws NullPointerException when the generator returns null, so the
			// cache stays null and the next call tries again.
			MOBILE_STYLING_PROFILE = Preconditions.checkNotNull(Generator.createStylingProfile());
		}
		return MOBILE_STYLING_PROFILE;
	}
	
	private static StylingProfile getWebStylingProfile() {
		if(WEB_STYLING_PROFILE == null) {
			// Built by the webapp generator rather than the mobile one; a null result is rejected
			// the same way and is not cached.
			WEB_STYLING_PROFILE = Preconditions.checkNotNull(com.cyderex.generator.webapp.Generator.createStylingProfile());
		}
		return WEB_STYLING_PROFILE;
	}
}
