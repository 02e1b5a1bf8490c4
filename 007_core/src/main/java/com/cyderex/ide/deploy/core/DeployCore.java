package com.cyderex.ide.deploy.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.cyderex.cloud.CloudServiceType;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.ConfigurationOptionsHelper;
import com.cyderex.eclipse.cloud.core.CloudCore;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.deploy.core.mobile.dashboard.MobileBuildDashboard;
import com.cyderex.ide.deploy.core.mobile.emulation.MobileEmulatorRegistry;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IServiceDataProviderType;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.osgi.framework.BundleContext;

public class DeployCore extends Plugin {
	
	public static final String PLUGIN_ID = "com.cyderex.ide.deploy.core";

	private static DeployCore plugin;
	private final List<IDeployListener> deployListeners = Lists.newArrayList();
	private static MobileBuildDashboard mobileBuildDashboard;

	// A map that associates each project nature to its supported launch configuration type types
	private static final Map<String, Collection<String>> SUPPORTED_TYPES_BY_PROJECT_NATURE;

	static { 
		final Multimap<String, String> map = HashMultimap.create();
		// Keys are nature ids and values are launch configuration type ids. A type can appear
		// under several natures.
		register(map, "com.cyderex.ide.deploy.core.AndroidMobileLaunchConfigurationType", "com.cyderex.ide.MobileNature");
		register(map, "com.cyderex.ide.deploy.core.IOSMobileLaunchConfigurationType", "com.cyderex.ide.MobileNature");
		register(map, "com.cyderex.ide.deploy.core.WindowsMobileLaunchConfigurationType", "com.cyderex.ide.MobileNature");
		register(map, "com.cyderex.ide.deploy.core.LocalEnterpriseLaunchConfigurationType", "com.cyderex.ide.EnterpriseNature");
		register(map, "com.cyderex.ide.deploy.core.AmazonElasticBeanstalkLaunchConfigurationType", "com.cyderex.ide.wrprojectnature", "com.cyderex.ide.DataServiceNature");
		register(map, "com.cyderex.ide.deploy.core.LocalLaunchConfigurationType", "com.cyderex.ide.wrprojectnature", "com.cyderex.ide.WebNature", "com.cyderex.ide.DataServiceNature");
		register(map, "com.cyderex.ide.deploy.core.OpenShiftLaunchConfigurationType", "com.cyderex.ide.wrprojectnature", "com.cyderex.ide.DataServiceNature");
		register(map, "com.cyderex.ide.deploy.core.CydeRexCloudLaunchConfigurationType", "com.cyderex.ide.wrprojectnature", "com.cyderex.ide.DataServiceNature");
		register(map, "com.cyderex.ide.deploy.core.BPMEngineLocalLaunchConfigurationType", "com.cyderex.bpm.businessmodelingnature");
		register(map, "com.cyderex.ide.deploy.core.BPMEngineOpenShiftLaunchConfigurationType", "com.cyderex.bpm.businessmodelingnature");
		register(map, "com.cyderex.ide.deploy.core.BPMEngineCydeRexCloudLaunchConfigurationType", "com.cyderex.bpm.businessmodelingnature");
		register(map, "com.cyderex.ide.deploy.core.BPMProcessesLaunchConfigurationType", "com.cyderex.bpm.businessmodelingnature");

		// unmodifiableMap does not wrap the value collections, so callers must copy a value before
		// changing it.
		SUPPORTED_TYPES_BY_PROJECT_NATURE = Collections.unmodifiableMap(map.asMap());
	}
	
	// A set of all the supported launch configuration types (aggregated form SUPPORTED_TYPES_BY_PROJECT_NATURE)
	private static final Set<String> SUPPORTED_TYPES;

	static {
		final Set<String> set = Sets.newHashSet();
		for(Collection<String> sub : SUPPORTED_TYPES_BY_PROJECT_NATURE.values()) {
			set.addAll(sub);
		}
		SUPPORTED_TYPES = Collections.unmodifiableSet(set);
	}

	/**
	 * Adds the type under each given nature. HashMultimap ignores a repeated nature/type pair.
	 */
	private static void register(Multimap<String, String> map, String type, String... natureIds) {
		for(String natureId : natureIds) {
			map.put(natureId, type);
		}
	}

	/**
	 * The constructor
	 */
	public DeployCore() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// getDefault() returns null before start and again after stop.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Closes the dashboard and stops emulators before plugin is cleared, so getDefault() still
		// returns this instance while they shut down.
		if (mobileBuildDashboard != null) {
			mobileBuildDashboard.dispose();
		}
		MobileEmulatorRegistry.stopAllEmulators();
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the deploy mobile build dashboard
	 */
	public MobileBuildDashboard getMobileBuildDashboard() {
		if (mobileBuildDashboard == null) {
			synchronized (getDefault()) {
				if (mobileBuildDashboard == null) { // recheck after having taken the lock
					try {
						// If construction fails, the field stays null. This call returns null and
						// the next call tries again.
						mobileBuildDashboard = new MobileBuildDashboard(0);
					} catch (Exception e) {
						// log that something bad happened
						Logs.logError(e, "Unable to initialize the mobile dashboard", getDefault().getBundle());
					}
				}
			}
		}
		return mobileBuildDashboard;
	}
	
	/**
	 * Return supported launch configuration types by project nature.
	 * @return collection of launch configuration ids
	 */
	public Collection<String> getSupportedTypeIdByProject(IProject project){
		if (project != null) {
			// The first listed nature the project has wins, so a project with both wrprojectnature
			// and MobileNature is offered only the types registered under wrprojectnature.
			for(String natureId : new String[]{"com.cyderex.ide.wrprojectnature", "com.cyderex.ide.WebNature", "com.cyderex.ide.DataServiceNature", "com.cyderex.bpm.businessmodelingnature", "com.cyderex.ide.EnterpriseNature", "com.cyderex.ide.MobileNature"}) {
				if(ProjectNatures.hasNature(project, natureId)) {
					if(SUPPORTED_TYPES_BY_PROJECT_NATURE.containsKey(natureId)) {
						// Copied because the map values are backed by the multimap, and filtering
						// removes entries from the collection.
						Collection<String> result = Sets.newHashSet(SUPPORTED_TYPES_BY_PROJECT_NATURE.get(natureId));
						removeUnsupportedTypeIdsByConfiguration(result);
						return result;
					} else {
						// I don't know this nature, I don't build anything about it
						return Collections.emptySet();
					}
				}
			}
		}
		// With no project, or none of the listed natures, every known type is offered, still
		// filtered by availability.
		final Collection<String> ret = Sets.newHashSet(SUPPORTED_TYPES);
		removeUnsupportedTypeIdsByConfiguration(ret);
		return ret;
	}
	
	private static void removeUnsupportedTypeIdsByConfiguration(Collection<String> result) {
		for(Iterator<String> iterator = result.iterator(); iterator.hasNext(); ) {
			final String id = iterator.next();
			// A type id is dropped only when its cloud service or configuration option is
			// unavailable. Ids not listed here are always kept. Local and BPM local share
			// supportLocalDeploy, and each cloud service gates both its web and BPM engine types.
			if ("com.cyderex.ide.deploy.core.AmazonElasticBeanstalkLaunchConfigurationType".equals(id) &&
					!CloudCore.getDefault().isAvailable(CloudServiceType.AMAZON_ELASTIC_BEANSTALK)) {
				iterator.remove();
			} else if ("com.cyderex.ide.deploy.core.LocalLaunchConfigurationType".equals(id) && 
					!ConfigurationOptionsHelper.supportLocalDeploy()) {
				iterator.remove();
			} else if ("com.cyderex.ide.deploy.core.BPMEngineLocalLaunchConfigurationType".equals(id) && 
					!ConfigurationOptionsHelper.supportLocalDeploy()) {
				iterator.remove();
			} else if ("com.cyderex.ide.deploy.core.WindowsMobileLaunchConfigurationType".equals(id) && 
					!ConfigurationOptionsHelper.supportWindowsMobile()) {
				iterator.remove();
			} else if ("com.cyderex.ide.deploy.core.OpenShiftLaunchConfigurationType".equals(id) &&
					!CloudCore.getDefault().isAvailable(CloudServiceType.OPENSHIFT)) {
				iterator.remove();
			} else if ("com.cyderex.ide.deploy.core.BPMEngineOpenShiftLaunchConfigurationType".equals(id) &&
					!CloudCore.getDefault().isAvailable(CloudServiceType.OPENSHIFT)) {
				iterator.remove();
			} else if ("com.cyderex.ide.deploy.core.CydeRexCloudLaunchConfigurationType".equals(id) &&
					!CloudCore.getDefault().isAvailable(CloudServiceType.CYDEREX_CLOUD)) {
				iterator.remove();
			} else if ("com.cyderex.ide.deploy.core.BPMEngineCydeRexCloudLaunchConfigurationType".equals(id) &&
					!CloudCore.getDefault().isAvailable(CloudServiceType.CYDEREX_CLOUD)) {
				iterator.remove();
			} 
		}
	}

	/**
	 * Create a new {@link ILaunchConfiguration} for the supplied
	 * {@link IProject} starting from {@link ILaunchConfigurationType}
	 * 
	 * @param launchConfigurationType
	 *            {@link ILaunchConfiguration}'s type form which create the new
	 *            {@link ILaunchConfiguration}
	 * @param project
	 *            {@link IProject} instance
	 * @param cadidateName
	 *            if null or empty the launch name is auto generated otherwise
	 *            cadidateName is used as launch configuration candidate name
	 * @param launchMode
	 *            a launch mode from {@link DeployConstants.LaunchMode}
	 * @return {@link ILaunchConfigurationWorkingCopy} instance
	 * @throws CoreException
	 */
	public static ILaunchConfigurationWorkingCopy createNewLaunchConfiguration(
			ILaunchConfigurationType launchConfigurationType,
			IProject project,
			String cadidateName,
			DeployConstants.LaunchMode launchMode) throws CoreException {

		Preconditions.checkNotNull(project);
		Preconditions.checkNotNull(launchConfigurationType);

		String name = generateLaunchConfigurationName(launchConfigurationType, project, cadidateName, launchMode);
		// A null container creates the configuration outside any workspace container. Its folder
		// is set separately below.
		ILaunchConfigurationWorkingCopy config = launchConfigurationType
			.newInstance(null, name);
		Preconditions.checkNotNull(config);

		// If setFolder reports failure, an IllegalStateException is thrown and the working copy is
		// never saved.
		Preconditions.checkState(LaunchConfigurations.setFolder(config, project.getFolder(launchMode.archiveFolderName)));
		config.doSave();
		return config;
	}

	private static String generateLaunchConfigurationName(ILaunchConfigurationType launchConfigurationType, IProject project, String cadidateName, DeployConstants.LaunchMode launchMode) {
		String name = cadidateName;
		if(Strings.isNullOrEmpty(name)) {
			name = project.getName();
			String launchConfigurationTypeId = launchConfigurationType.getIdentifier();
			// Local types are named after the project alone. The others append the type name:
			// project "Shop" with type name "X" gives "Shop X".
			if(!"com.cyderex.ide.deploy.core.LocalLaunchConfigurationType".equals(launchConfigurationTypeId) && 
					!"com.cyderex.ide.deploy.core.LocalEnterpriseLaunchConfigurationType".equals(launchConfigurationTypeId)) {
				name += " " + launchConfigurationType.getName();
			}
		}
		
		// The launch manager makes the name unique among known configurations. The folder scan
		// below also checks the .launch files on disk.
		name = DebugPlugin.getDefault()
			.getLaunchManager().generateLaunchConfigurationName(name);

		IFolder deployFolder = project.getFolder(launchMode.archiveFolderName);
		File deployDir = deployFolder.getLocation().toFile();
		if (deployDir.isDirectory()) {
			boolean done;
			// repeat until no launch file in the folder clashes with the name
			do {
				done = true;
				// Appending "_2" can create a new clash, so the scan repeats until a full pass
				// finds no match, ignoring case. For example, "Shop" with Shop.launch and
				// shop_2.launch present becomes "Shop_2", then "Shop_2_2".
				for (File f : deployDir.listFiles()) {
					String fileName = f.getName();
					if (fileName.toLowerCase().endsWith(".launch")) {
						fileName = fileName.substring(0, fileName.length() - ".launch".length());
						if(fileName.equalsIgnoreCase(name)) {
							name +="_2";
							done = false;
						}
					}
				}
			} while (!done);
		}
		return name;
	}

	/**
	 * Returns the launch configuration object for the specified file associated
	 * 
	 * @param selectedFile
	 *            IFile selected
	 * @return Returns the selected ILaunchConfiguration, if there is not a
	 *         launch configuration associated with the selected file it returns
	 *         null.
	 */
	public static ILaunchConfiguration getLaunchConfiguration(IFile selectedFile) {

		// Cheap checks run before scanning every configuration. The file must end in .launch and
		// sit in the deploy or build folder, matched ignoring case, directly under a project that
		// has Model.wr at its root.
		if (selectedFile == null
			|| !selectedFile.getName().toLowerCase().endsWith(".launch")) {
			return null;
		}
		IContainer parent = selectedFile.getParent();
		if (!parent.exists() || !(parent.getParent() instanceof IProject)) {
			return null;
		}
		String parentName = parent.getName();
		if (!parentName.equalsIgnoreCase(DeployConstants.LaunchMode.DEPLOY.archiveFolderName)
			&& !parentName.equalsIgnoreCase(DeployConstants.LaunchMode.BUILD.archiveFolderName)) {
			return null;
		}
		if (!selectedFile.getProject().getFile("Model.wr").exists()) {
			return null;
		}
		ILaunchConfiguration[] confs = null;
		try {
			confs = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurations();
		} catch (CoreException e) {
			Logs.logError(e, e.getLocalizedMessage(), getDefault().getBundle());
		}
		if (confs != null) {
			for (ILaunchConfiguration conf : confs) {
				IFile file = conf.getFile();
				if (file != null && file.equals(selectedFile)) {
					return conf;
				}
			}
		}
		return null;
	}

	/**
	 * Retrieves the value of the specified launch attribute of the specified
	 * launch configuration.
	 * @param project The {@link IProject} that contains the launch configuration archive file
	 * @param configurationName The name of the launch configuration (*.launch archive file must exist in [project]/deploy folder)
	 * @param elementTag The tag name of the element in the launch configuration
	 * @param attributeName The launch attribute name
	 * @param attributesMap A {@link Map} which contains the "id" and "type"
	 * attributes of the element
	 * @return The launch attribute value or null in case of error 
	 */
	public static final String getDeployAttributeValue(IProject project,
			String configurationName, String elementTag,
			String attributeName, Map<String, String> attributesMap) {
		try {
			// A null map is treated as empty, so the element id and type become null.
			if(attributesMap == null) {
				attributesMap = Maps.newHashMap();
			}
			String elementId = attributesMap.get("id");
			if (project == null || !project.isAccessible() || Strings.isNullOrEmpty(configurationName)) {
				return null;
			}

			IFile file = project
					.getFolder(DeployConstants.LaunchMode.DEPLOY.archiveFolderName)
					.getFile(configurationName + ".launch");
			ILaunchConfiguration configuration = getLaunchConfiguration(file);
			if (configuration == null) {
				return null;
			}

			Preconditions.checkArgument(!Strings.isNullOrEmpty(elementTag));
			// "db:Database" is normalized so it follows the same lookups as "Database".
			if ("db:Database".equals(elementTag)) {
				elementTag = "Database";
			}
			Preconditions.checkArgument(!Strings.isNullOrEmpty(attributeName));

			WebProjectPropertiesProvider webProjectPropertiesProvider = new WebProjectPropertiesProvider(project);
			final String elementDescription = elementTag + (Strings.isNullOrEmpty(elementId) ? "" : "["+elementId+"]");
			
			// an exporting context, when required, is applied to the attribute;
			// otherwise this variable remains null
			ILaunchAttributeProviderContext fContext = null;
			// WebProject needs no id, and gets a filtering context only in enterprise projects.
			// Every other element must have an id.
			if("WebProject".equals(elementTag)) {
				if(ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")) {
					// execution context filter required
					fContext = ExportingContextBuilder.EXPORTING_ENTERPRISE_SECURITY_CONTEXT.build("com.cyderex.ide.EnterpriseNature");
				}
			} else {
				// A missing id throws IllegalArgumentException, which the catch below logs and
				// turns into null.
				Preconditions.checkArgument(!Strings.isNullOrEmpty(elementId), "Missing element id for element %s", elementDescription);
				fContext = ExportingContextBuilder.EXPORTING_PROVIDER_CONTEXT.build(elementId);
			}

			ILaunchAttributeProvider baseAttribute = null;
			Class<?> attrType = null;
			// These tags are the built-in elements. Any other tag is treated as a service data
			// provider resolved from the "type" entry.
			if ("WebProject".equals(elementTag) || "Database".equals(elementTag) 
					|| "SMTPServer".equals(elementTag) || "CookieStorageProvider".equals(elementTag) 
					|| "WebServiceProvider".equals(elementTag) || "XsdProvider".equals(elementTag)) {
				if(!WebProjectPropertiesProvider.getModelAttributes(elementTag).contains(attributeName)) {
					// we accept only the attributes of interesting
					Logs.logWarning(null, "Unsupported attribute " + attributeName + " for element " + elementDescription, getDefault().getBundle());
					return null;
				}
				
				baseAttribute = WebProjectPropertiesProvider.getLaunchAttribute(attributeName, elementTag);
				attrType = WebProjectPropertiesProvider.getNativeAttributeType(baseAttribute);
			} else {
				// service data provider properties are taken using the internal component properties
				final String type = attributesMap.get("type");
				final ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(project);
				if(componentsProjectType == null) {
					Logs.logError("Missing supported components project type", getDefault().getBundle());
					return null;
				}
				IServiceDataProviderType<?, ?, ?> serviceDataProviderType 
					= webProjectPropertiesProvider.getServiceDataProviderType(type, componentsProjectType);
				if(serviceDataProviderType == null) {
					Logs.logWarning(null, "Unsupported service data provider type " + type + " for element " + elementDescription, getDefault().getBundle());
					return null;
				}
				baseAttribute = OtherServiceLaunchAttributeProvider.get(type, attributeName, serviceDataProviderType);
				
				// The loop stops at the first property matching the attribute. Password properties
				// match on cryptedAttributeName instead of attributeName. If nothing matches,
				// attrType stays null and the method ends at the warning below.
				for(IPluginProperty<?> prop : serviceDataProviderType.getProperties()) {
					String propName = prop.get("attributeName");
					IPluginProperty.IPropertyType propertyType = prop.getPropertyType();
					if(IComponentProperty.Type.BOOLEAN == propertyType) {
						if(attributeName.equals(propName)) {
							attrType = Boolean.class;
						}
					} else if(IComponentProperty.Type.PASSWORD == propertyType) {
						if(attributeName.equals(prop.get("cryptedAttributeName"))) {
							attrType = Boolean.class;
						}
					} else {
						if(attributeName.equals(propName)) {
							attrType = String.class;
						}
					}
					if(attrType != null) {
						break;
					}
				}
			}
			// A null attribute throws NullPointerException, which the catch below handles.
			Preconditions.checkNotNull(baseAttribute, "Launch attribute %s not found for element %s", attributeName, elementDescription);

			// this is for filtering the attribute if it has a filter context
			ILaunchAttributeProvider attribute = baseAttribute;
			if(fContext != null) {
				attribute = fContext.getAttribute(attribute);
			}

			if (attrType == String.class) {
				return LaunchConfigurations.getString(attribute, configuration);
			}
			if (attrType == Boolean.class) {
				return Boolean.toString(LaunchConfigurations.getBoolean(attribute, configuration));
			}
			
			Logs.logWarning(null, "Unsupported native attribute type " + attrType, getDefault().getBundle());
			return null;
		} catch (Throwable t) {
			Logs.logError(t, t.getLocalizedMessage(), getDefault().getBundle());
			return null;
		}
	}

	/**
	 * Gets the launch configuration from the specified project
	 * @param project
	 * @param type The launch configuration type id
	 * @param name The launch configuration name
	 * @return The {@link ILaunchConfiguration}
	 * @see #getLaunchConfigurations(IProject, String...)
	 */
	public static ILaunchConfiguration getLaunchConfiguration(@Nonnull IProject project, String type, String name) {
		for(ILaunchConfiguration conf : getLaunchConfigurations(project, type)) {
			// name must be non-null. The match is exact and case-sensitive.
			if(name.equals(conf.getName())) {
				return conf;
			}
		}
		return null;
	}
	
	/**
	 * Returns the shared instance.
	 */
	public static DeployCore getDefault() {
		return plugin;
	}

	/**
	 * Gets the launch configuration of the specified types that belongs to the
	 * specified project.
	 * 
	 * @param project
	 * @param types Launch configurations ids, if empty any type is returned
	 * @return The {@link ILaunchConfiguration} belonging to the specified
	 * 			  project and to one of the specified types
	 * @see #getLaunchConfiguration(IProject, String, String)
	 */
	public static List<ILaunchConfiguration> getLaunchConfigurations(
			@Nonnull IProject project, String... types) {

		Preconditions.checkNotNull(project);

		Set<ILaunchConfiguration> configurations = Sets.newHashSet();

		try {
			Set<ILaunchConfigurationType> confTypes = null;
			// Unknown type ids are skipped. If every given id is unknown, confTypes is empty and
			// no configuration matches. Only a null or empty types array means any type.
			if (types != null && types.length > 0) {
				confTypes = Sets.newHashSet();
				for (String id : types) {
					ILaunchConfigurationType type = DebugPlugin.getDefault()
							.getLaunchManager().getLaunchConfigurationType(id);
					if (type != null) {
						confTypes.add(type);
					}
				}
			}
			ILaunchConfiguration[] confs = DebugPlugin.getDefault()
					.getLaunchManager().getLaunchConfigurations();
			if (confs != null) {
				for (ILaunchConfiguration conf : confs) {
					IFile file = conf.getFile();
					// Only configurations stored as accessible files inside this project are
					// returned. Configurations without a file are skipped.
					if (file != null && file.isAccessible()
							&& project.equals(file.getProject())) {
						if (confTypes == null
								|| confTypes.contains(conf.getType())) {
							configurations.add(conf);
						}
					}
				}
			}
		} catch (Throwable t) {
			Logs.logError(t, t.getLocalizedMessage(), getDefault().getBundle());
		}

		return Lists.newArrayList(configurations);
	}

	/**
	 * Adds a deploy listener
	 */
	public final void addDeployListener(final IDeployListener deployListener) {
		// Null listeners and duplicates are ignored, so each listener is notified at most once per
		// event.
		if (deployListeners != null && deployListener != null) {
			if (!deployListeners.contains(deployListener)) {
				deployListeners.add(deployListener);
			}
		}
	}

	/**
	 * Removes a deploy listener
	 */
	public final void removeDeployListener(final IDeployListener deployListener) {
		if (deployListeners != null && deployListener != null) {
			if (deployListeners.contains(deployListener)) {
				deployListeners.remove(deployListener);
			}
		}
	}

	/**
	 * Notify to registered listener that deploy is started.
	 * 
	 * @param context
	 * @param monitor
	 */
	public final void notifyDeployStart(final DeployContext context, final IProgressMonitor monitor) {
		// Iterating a copy lets a listener add or remove listeners while being notified. A
		// listener that throws is logged and does not stop the others. The other notify methods
		// follow the same pattern.
		final List<IDeployListener> deployListenerTmps = Lists.newArrayList(deployListeners);
		for (IDeployListener deployListener : deployListenerTmps) {
			try {
				deployListener.deployStart(context, monitor);
			} catch (Throwable t) {
				Logs.logError(t, t.getLocalizedMessage(), getDefault().getBundle());
			}
		}
	}

	/**
	 * Notify to registered listener that a deploy task is done
	 * 
	 * @param context
	 * @param taskType
	 */
	public final void notifyDeployTaskDone(final DeployContext context,
			final DeploymentTaskType taskType) {
		final List<IDeployListener> deployListenerTmps = Lists
			.newArrayList(deployListeners);
		for (IDeployListener deployListener : deployListenerTmps) {
			try {
				deployListener.taskDone(context, taskType);
			} catch (Throwable t) {
				Logs.logError(t, t.getLocalizedMessage(), getDefault().getBundle());
			}
		}
	}

	/**
	 * Notify to registered listener that deploy is stopped for some kind of
	 * error
	 * 
	 * @param context
	 * @param m
	 * @param t
	 */
	public final void notifyDeployStopped(final DeployContext context,
			final String m, final Throwable t) {
		final List<IDeployListener> deployListenerTmps = Lists
			.newArrayList(deployListeners);
		for (IDeployListener deployListener : deployListenerTmps) {
			try {
				deployListener.deployStopped(context, m, t);
			} catch (Throwable th) {
				Logs.logError(th, th.getLocalizedMessage(), getDefault().getBundle());
			}
		}
	}

	/**
	 * Notify to registered listener that deploy is done
	 * 
	 * @param context
	 */
	public final void notifyDeployDone(final DeployContext context) {
		final List<IDeployListener> deployListenerTmps = Lists
			.newArrayList(deployListeners);
		for (IDeployListener deployListener : deployListenerTmps) {
			try {
				deployListener.deployDone(context);
			} catch (Throwable t) {
				Logs.logError(t, t.getLocalizedMessage(), getDefault().getBundle());
			}
		}
	}

	/**
	 * Notify a message to listeners
	 * 
	 * @param context
	 * @param m
	 * @param type
	 */
	public final void notifyDeployMessage(final DeployContext context, final String m,
			final int type) {
		final List<IDeployListener> deployListenerTmps = Lists
			.newArrayList(deployListeners);
		for (IDeployListener deployListener : deployListenerTmps) {
			try {
				deployListener.message(context, m, type);
			} catch (Throwable t) {
				Logs.logError(t, t.getLocalizedMessage(), getDefault().getBundle());
			}
		}
	}
}
