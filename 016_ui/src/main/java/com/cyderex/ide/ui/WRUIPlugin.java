/*
 * Activates the UI plug-in and runs its startup and shutdown work. The constructor stores the
 * shared instance. start then adds a discarding root log4j appender, sets preference defaults,
 * sends System.out/err to a workbench console and attaches a console appender. Most startup work
 * waits for a bundle listener that fires when this bundle reports STARTED, and most of it runs on
 * separate background threads. A workspace listener catches project moves and rewrites style
 * references in the Model.wr files of style-enabled projects. In a dev environment a delayed
 * thread checks versions, build.properties, sync-jars sizes and license files, printing problems
 * to stderr.
 */
package com.cyderex.ide.ui;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.osgi.Bundles;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.browsercontrol.BrowserControlManager;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.RunningMode;
import com.cyderex.commons.startup.UsageStatisticsManager;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.core.operations.ClipboardStyleRefAttributeDescriptor;
import com.cyderex.ide.model.ElementNamesChecker;
import com.cyderex.ide.model.IReferencedProject;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.ui.console.EclipseConsoleAppender;
import com.cyderex.ide.ui.editors.GetBrowserServerIdentityAction;
import com.cyderex.ide.ui.editors.InstallStoreItemBrowserControlAction;
import com.cyderex.ide.ui.editors.SelectWebElementBrowserControlAction;
import com.cyderex.ide.ui.editors.SupportCydeRexStoreInstallerAction;
import com.cyderex.ide.ui.enterprise.EnterpriseUI;
import com.cyderex.ide.ui.jobs.ProductRebuilderManager;
import com.cyderex.ide.ui.properties.WRPropertyDescriptionHelper;
import com.cyderex.ide.ui.update.P2Helper;
import com.cyderex.ide.ui.update.CydeRexBrowserPresenceChecker;
import com.cyderex.ide.ui.update.CydeRexUpgrader;
import com.cyderex.ide.ui.viewers.ITeamLabelManager;
import com.cyderex.ide.ui.viewers.LocalChangesCache;
import com.cyderex.ide.ui.viewers.TeamLabelManagerNew;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitProject;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.varia.NullAppender;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/**
 * The activator class controls the plug-in life cycle
 */
public class WRUIPlugin extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID ="com.cyderex.ide.ui";

	// The shared instance
	private static WRUIPlugin plugin;
	
	/**
	 * Matches only a file whose project-relative path is exactly "Model.wr", which is the file at
	 * the project root; a file at "sub/Model.wr" does not match. styleProjectRenamed uses it so
	 * that only those editors are saved before models are rewritten.
	 */
	private static final Predicate DIRTY_EDITOR_EVALUATOR = new Predicate() {			
		public boolean evaluate(Object object) {
			if (object instanceof IFile &&
					((IFile) object).getProjectRelativePath().toString().equals("Model.wr")) {
				return true;
			}
			return false;
		}
	};

	/**
	 * the custom console appender. 
	 */
	private Appender consoleAppender;

	/**
	 * the workspace listener that propagates style project renames.
	 */
	private static IResourceChangeListener styleProjectRenamingListener;
	
	/**
	 * The constructor
	 */
	public WRUIPlugin() {
		// The framework creates this activator, and the constructor publishes it for getDefault;
		// stop sets it back to null.
		plugin = this;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(final BundleContext context) throws Exception {
        // Gives the root logger an appender that discards every event, so log4j has at least one
        // appender even when no configuration supplies one.
        Logger.getRootLogger().addAppender(new NullAppender());
		super.start(context);
		// Defaults are installed during start, before the STARTED listener and its threads run, so
		// the later steps read initialised preference values.
		WRUIPreferenceConstants.initializeDefaultValues(getPreferenceStore());
		// The console may be created later on the UI thread, so System.out/err redirection can
		// happen after start returns.
		initSystemConsole();
		// create appender that logs to console
		consoleAppender = new EclipseConsoleAppender();
		// Only events sent to this named logger, or to its child loggers, reach the workbench
		// console; the root logger keeps just the discarding appender.
		Logger.getLogger("CydeRexConsoleLogger").addAppender(consoleAppender);
		// Returns at once unless the dev-environment property is "true" and tests mode is off;
		// otherwise the check runs on its own delayed thread and does not slow start.
		checkJarsLength(context);
		
		//  Start local change caching!
		LocalChangesCache.getDefault();
		
		// Init Enterprise level!
		EnterpriseUI.getDefault();
		
		// The listener reacts only to this bundle's own STARTED event, which the framework sends
		// after start has returned. The work below therefore runs once activation is complete, and
		// events from other bundles are ignored.
		context.addBundleListener(new BundleListener() {
			public void bundleChanged(BundleEvent event) {
				if (event.getType() == BundleEvent.STARTED && WRUIPlugin.PLUGIN_ID.equals(event.getBundle().getSymbolicName())) {
					// Both calls only start threads, so they return quickly, and their work may
					// finish in any order relative to the steps below.
					startUnitsPlugin();
					initPropertyDescriptions();
					
					// Plain tests mode skips the browser check and update setup, but UI tests mode
					// still runs them.
					if (!RunningMode.isTestsMode() || RunningMode.isUITestsMode()) {
						CydeRexBrowserPresenceChecker.INSTANCE.checkBrowserPreference(); 
						initUpdateRepositories();
					}

					// Apart from installStoreItemsFromCommandLine, each of these starts its own
					// thread. installStoreItemsFromCommandLine runs inline on the listener thread.
					launchTeamLabelManager();
					launchBrowserControlManager();
					sendUsageStatistics();
					installActivationTimeListener();
					installStoreItemsFromCommandLine();
					// Tag checking runs only when the debug helper is enabled and UI tests are not
					// running.
					if (MFDebugHelper.ENABLED && !RunningMode.isUITestsMode())
						checkTags();
				}
			}

		});

		// Unlike the work in the listener, the rename listener is registered during start itself,
		// so project moves are tracked from activation onward.
		installStyleProjectRenamingManager();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Once this is cleared, getDefault returns null. The workspace listener logs through
		// getDefault().getBundle(), so it is detached right after.
		plugin = null;
		if (styleProjectRenamingListener != null) {
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(styleProjectRenamingListener);
			styleProjectRenamingListener = null;
		}
		if(consoleAppender != null) {
			consoleAppender.close();
		}
		// A failure while stopping the browser control manager is only printed, so super.stop
		// still runs.
		try{
			BrowserControlManager.INSTANCE.stop();
		}catch (Throwable e){
			e.printStackTrace();
		}
		// The superclass stop runs last, after the plug-in's own listener, appender and manager
		// have been released.
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static WRUIPlugin getDefault() {
		return plugin;
	}

	/**
	 * Get/create dialog setting section.
	 * 
	 * @param dialogSettingsKey
	 * @return settings
	 */
	public IDialogSettings retrieveDialogSettings(String dialogSettingsKey) {
		// Finds an existing section or creates one, so repeated calls with the same key share one
		// section. For a new key, the first call adds the section and later calls find it.
		IDialogSettings settings, globalSettings;
		globalSettings = getDialogSettings();
		settings = globalSettings.getSection(dialogSettingsKey);
		if (settings == null) {
			settings = globalSettings.addNewSection(dialogSettingsKey);
		}
		return settings;
	}
	
	/**
	 * Registers one workspace listener and keeps it in the static field, which stop uses to remove
	 * it. start calls this once per activation.
	 */
	private static void installStyleProjectRenamingManager() {

		IResourceChangeListener resourceChangeListener = new IResourceChangeListener() {
			public void resourceChanged(IResourceChangeEvent event) {
				// A POST_CHANGE event without a delta carries no resource changes to inspect.
				IResourceDelta eventDelta = event.getDelta();
				if (eventDelta == null)
					return;
				try {
					// One-element arrays let the anonymous visitor pass results back, because it
					// can capture only effectively final locals.
					final IProject newProject[] = new IProject[1];
					final IProject oldProject[] = new IProject[1];
					eventDelta.accept(new IResourceDeltaVisitor() {
								// Visits only down to project level: it returns true for the
								// workspace root so the projects are visited, and false for each
								// project so nothing below is visited. A move shows up as an ADDED
								// delta with MOVED_FROM on the new project and a REMOVED delta
								// with MOVED_TO on the old one. If several projects move in one
								// event, later ones overwrite the slots, so only the last of each
								// kind is kept.
								public boolean visit(IResourceDelta delta) throws CoreException {
									try {
										if (delta == null)
											return true;
										IResource resource = delta.getResource();
										if (resource instanceof IWorkspaceRoot)
											return true;
										if (resource instanceof IProject) {
											IProject prj = (IProject) resource;
											int deltaFlags = delta.getFlags();
											int deltaKind = delta.getKind();
											// Kind and flags are tested with bit masks. A plain
											// add or delete has no move flag and leaves both slots
											// unchanged.
											if ((deltaKind & IResourceDelta.ADDED) != 0 && (deltaFlags & IResourceDelta.MOVED_FROM) != 0) {
												newProject[0] = prj;
												return false;
											} else if ((deltaKind & IResourceDelta.REMOVED) != 0 && (deltaFlags & IResourceDelta.MOVED_TO) != 0) {
												oldProject[0] = prj;
												return false;
											}
											return false;
										}
										return false;
									} catch (Throwable exception) {
										Logs.logError(exception, exception.getLocalizedMessage(), getDefault().getBundle());
										return false;
									}
								}
							});
					final IProject newProjectStyle = newProject[0];
					final IProject oldProjectStyle = oldProject[0];
					// Both halves of a move must appear in the same event; an event that sets only
					// one slot is ignored.
					if (newProjectStyle != null && oldProjectStyle != null) {
						try {
							// If getStylingProfile throws, or returns null (checkNotNull then
							// throws), the moved project is not treated as a style project and no
							// model is touched.
							Preconditions.checkNotNull(StylesPlugin.getStylingProfile(newProjectStyle));
						} catch (Exception exception) {
							// Not a valid style/theme
							return;
						}
						// The rewrite is posted asynchronously to the display thread. It saves
						// dirty editors, which is UI work, and Eclipse does not allow resources to
						// be modified while the workspace is still delivering a change
						// notification.
						Displays.getDisplay().asyncExec(new Runnable() {
							public void run() {
								try {
									styleProjectRenamed(newProjectStyle, oldProjectStyle);
								} catch (Throwable exception) {
									Logs.logError(exception, exception.getLocalizedMessage(), getDefault().getBundle());
								}
							}
						});
					}
				} catch (Throwable exception) {
					Logs.logError(exception, exception.getLocalizedMessage(), getDefault().getBundle());
				}
			}
		};

		// The field keeps the instance so stop can remove this exact listener.
		styleProjectRenamingListener = resourceChangeListener;
		// POST_CHANGE delivers the delta after the change has been applied, so the new project
		// already exists under its new name.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(resourceChangeListener, IResourceChangeEvent.POST_CHANGE);
	}

	/**
	 * Updates the style references and the referenced projects in the Model.wr
	 * of every style-enabled project after a style project has been renamed.
	 */
	@SuppressWarnings("unchecked")
	static final void styleProjectRenamed(IProject newProjectStyle, IProject oldProjectStyle) {
		// If saving the matching dirty editors returns false, the method stops before any model is
		// read or changed.
		if (!MFEditorHelper.saveDirtyEditors(null, true, DIRTY_EDITOR_EVALUATOR)) {
			return;
		}
		String newStyleName = newProjectStyle.getName();
		String oldStyleName = oldProjectStyle.getName();
		// Every workspace project is scanned, but only those with a supported style-project nature
		// are updated.
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			String nature = CydeRexNatures.getSupportedStyleProjectNature(project);
			if (!Strings.isNullOrEmpty(nature)) {
				IFile modelFile = project.getFile("Model.wr");
				// A missing Model.wr, or one inside a closed project, is not accessible, and that
				// project is skipped.
				if (modelFile.isAccessible()) {
					// An already loaded model is reused. Otherwise the model is loaded here; a
					// load failure is logged and leaves modelElement null, which skips the
					// project.
					IMFRootElement modelElement = MFPlugin.getDefault().getModel(modelFile);
					if (modelElement == null) {
						try {
							modelElement = MFUIPlugin.getDefault().createModel(modelFile, "webml", true, null);
						} catch (Throwable exception) {
							Logs.logError(exception, exception.getLocalizedMessage(), getDefault().getBundle());
						}
					}
					if (modelElement != null) {
						boolean wrModelModified = false;
						// The map goes from qualified element names to the names of their
						// attributes that hold style references. Every element with that name is
						// checked for each of those attributes.
						Map<String, Collection<String>> qnameToStyleReferences = ClipboardStyleRefAttributeDescriptor.getStyleRefAttrMap(modelElement);
						for (Map.Entry<String, Collection<String>> stylesReferenceEntry : qnameToStyleReferences.entrySet()) {
							for (IMFElement element : (Collection<IMFElement>) modelElement.getElementsByQualifiedName(stylesReferenceEntry
									.getKey())) {
								for (String attributeName : stylesReferenceEntry.getValue()) {
									String attributeValue = element.valueOf('@' + attributeName);
									String newAttributeValue = attributeValue;
									// Example with old "Blue" and new "Ocean": "Blue" becomes
									// "Ocean" and "Blue/Layouts/Main" becomes
									// "Ocean/Layouts/Main". "BlueDark" and "BlueDark/x" stay
									// unchanged, because the prefix test requires the slash.
									if (attributeValue.equals(oldStyleName)) {
										newAttributeValue = newStyleName;
									} else if (attributeValue.startsWith(oldStyleName + "/")) {
										String attributeSuffix = attributeValue.substring(oldStyleName.length());
										newAttributeValue = newStyleName + attributeSuffix;
									}
									// Only values that actually changed are written, and the flag
									// records that the model needs saving.
									if (!attributeValue.equals(newAttributeValue)) {
										((MFElement) element).setAttribute(attributeName, newAttributeValue);
										wrModelModified = true;
									}
								}
							}
						}

						// Fix also Reference Project of this WebProject 
						try {
							// The referenced-project elements are rewritten only when the old
							// style project is among the model's referenced projects.
							IProject[] oldRefPrjs = MFPlugin.getDefault().getReferencedProjects(modelElement);
							if (oldRefPrjs!=null && oldRefPrjs.length>0) {
								boolean fixingNeededRefPrjs = false;
								for (IProject prj: oldRefPrjs) {
									if (oldProjectStyle.equals(prj)) {
										prj = newProjectStyle;
										fixingNeededRefPrjs = true;
										break;
									}
								}
								if (fixingNeededRefPrjs) {
									// fix reference project elements!
									boolean found = false;
									// Every referenced-project element whose name attribute equals
									// the old name is renamed. If the old project is listed but no
									// element carries its name, an error is logged.
									for (IReferencedProject refprj: ((IWebProject)modelElement).getReferencedProjectList()) {
										String value = refprj.valueOf("@name");
										if (value.equals(oldStyleName)) {
											((MFElement)refprj).setAttribute("name", newStyleName);
											found = true;
											wrModelModified = true;
										}
									}
									if (!found) {
										Logs.logError("ReferencedProject element not found with name "+oldStyleName);
									}
								}
							}
						} catch (Throwable exception) {
							// Failures while fixing referenced projects are logged and do not
							// prevent the style reference changes from being saved below.
							Logs.logError(exception, exception.getLocalizedMessage(), getDefault().getBundle());
						}

						// Each model is saved at most once, and only if something changed. A save
						// failure is logged and the loop moves on to the next project.
						if (wrModelModified) {
							try {
								MFUIPlugin.saveProject(modelElement, modelFile, null);
							} catch (Throwable exception) {
								Logs.logError(exception, null);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Starts the dev-environment consistency check. Despite the method name, it checks versions,
	 * build.properties contents, sync-jars sizes and license files.
	 */
	private static void checkJarsLength(final BundleContext context) {
		try {
			if (!"true".equals(System.getProperty("wr.dev.environment")) || RunningMode.isTestsMode()) {
				return;
			}
			Runnable runnable = new Runnable() {
				public void run() {
					try {
						// 300000 ms is five minutes, so the check starts only after that delay and
						// on its own thread.
						Thread.sleep(300000L);
						doCheckJarsLength(context);
					} catch (Throwable exception) {
						Logs.logError(exception, null);
					}
				}
			};
			new Thread(runnable, "Check jars length").start();
		} catch (Throwable exception) {
			Logs.logError(exception, null);
		}
	}

	private static void doCheckJarsLength(BundleContext context) {
		try {
			// Check wrDevtoolsVersion, wrCommonsVersion and wrServicesVersion in CydeRex.properties
			File cydeRexPropertiesFile = new File(Bundles.getDirectory(Platform.getBundle(PLUGIN_ID)).getParent(), "com.cyderex.ide.build/CydeRex.properties");
			Properties cydeRexProperties = new Properties();
			InputStream inStream = null;
			try {
				inStream = FileUtils.openInputStream(cydeRexPropertiesFile);
				cydeRexProperties.load(inStream);
			} finally {
				IOUtils.closeQuietly(inStream);
			}
			// Each expected value is the installed version of a named bundle, compared with one
			// key in the properties file. A missing key reads as null and is reported as a
			// mismatch.
			String expectedDevtoolsVersion = Platform.getBundle("com.cyderex.devtools.js.ui").getVersion().toString();
			String found = (String) cydeRexProperties.get("wrDevtoolsVersion");
			if (!expectedDevtoolsVersion.equals(found)) {
				String msg = "Invalid wrDevtoolsVersion " + found + " instead of " + expectedDevtoolsVersion + " in " + cydeRexPropertiesFile.getCanonicalPath();
				System.err.println(msg);
				Logs.logError(msg);
			}
			String expectedCommonsVersion = Platform.getBundle("com.cyderex.commons.base").getVersion().toString();
			String found1 = (String) cydeRexProperties.get("wrCommonsVersion");
			if (!expectedCommonsVersion.equals(found1)) {
				String msg = "Invalid wrCommonsVersion " + found1 + " instead of " + expectedCommonsVersion + " in " + cydeRexPropertiesFile.getCanonicalPath();
				System.err.println(msg);
				Logs.logError(msg);
			}
			String expectedServicesVersion = Platform.getBundle("com.cyderex.services.licensing.client").getVersion().toString();
			String found2 = (String) cydeRexProperties.get("wrServicesVersion");
			if (!expectedServicesVersion.equals(found2)) {
				String msg = "Invalid wrServicesVersion " + found2 + " instead of " + expectedServicesVersion + " in " + cydeRexPropertiesFile;
				System.err.println(msg);
				Logs.logError(msg);
			}

			// Retrieve component projects
			Set<String> componentProjectsSymbolicNames = Sets.newHashSet();
			// Collects the internal names of component projects that are not workspace projects,
			// across all component project types. These names are later matched against bundle
			// symbolic names.
			for (ComponentsProjectType type : ComponentsProjectType.values()) {
				for (IUnitProject prj : UnitsPlugin.getUnitModel(type).getUnitProjects(null)) {
					if (!prj.isWorkspaceProject())
						componentProjectsSymbolicNames.add(prj.getInternalName());
				}
			}

			// Retrieve style projects
			Set<String> styleProjectsSymbolicNames = new HashSet<String>(
					Arrays.asList(new String[] { "Excel", "Multiflex", "Reports", "CydeRex", "MobileDefault" }));

			Bundle ideBrandingBundle = null;
			List<Bundle> cyderexBundles = new ArrayList<Bundle>();
			// One pass over all installed bundles. A bundle can be checked under more than one
			// heading, for example as a style project and as a com.cyderex.* bundle.
			for (Bundle bundle : context.getBundles()) {
				String id = bundle.getSymbolicName();

				// Check component project
				if (componentProjectsSymbolicNames.contains(id)) {
					URL buildPropertiesURL = bundle.getEntry("build.properties");
					// getEntry returns a bundle URL, and FileLocator.toFileURL turns it into a
					// file: URL so the file can be opened as a java.io.File.
					buildPropertiesURL = buildPropertiesURL != null ? FileLocator.toFileURL(buildPropertiesURL) : null;
					File buildPropertiesFile = buildPropertiesURL != null ? new File(buildPropertiesURL.getFile()) : null;
					if (buildPropertiesFile != null && buildPropertiesFile.isFile()) {
						// Only component projects that have a Components directory next to
						// build.properties get their bin.includes checked.
						if (new File(buildPropertiesFile.getParentFile(), "Components").isDirectory()) { // Is
																											// "smart"
																											// component
																											// project?
							Properties buildProperties = new Properties();
							InputStream inputStream = null;
							try {
								inputStream = FileUtils.openInputStream(buildPropertiesFile);
								buildProperties.load(inputStream);
							} finally {
								IOUtils.closeQuietly(inputStream);
							}
							// bin.includes is split on commas with empty pieces dropped. Pieces
							// are not trimmed, so "Components/" must match exactly, with its
							// trailing slash.
							Set<String> binIncludes = Sets.newHashSet(Splitter.on(',').omitEmptyStrings().split(buildProperties.getProperty("bin.includes")));
							if (!binIncludes.contains("Components.xml"))
								System.err.println("Missing Components.xml in " + buildPropertiesFile);
							if (!binIncludes.contains("Components/"))
								System.err.println("Missing Components in " + buildPropertiesFile);
							if (binIncludes.contains("Units/"))
								System.err.println("Remove Units from " + buildPropertiesFile);
							if (binIncludes.contains("Units.xml"))
								System.err.println("Remove Units.xml from " + buildPropertiesFile);
						}
					} else {
						System.err.println("Missing build.properties file for component project " + id);
					}

				}

				// Check style project
				if (styleProjectsSymbolicNames.contains(id)) {
					URL buildPropertiesURL = bundle.getEntry("build.properties");
					buildPropertiesURL = buildPropertiesURL != null ? FileLocator.toFileURL(buildPropertiesURL) : null;
					File buildPropertiesFile = buildPropertiesURL != null ? new File(buildPropertiesURL.getFile()) : null;
					if (buildPropertiesFile != null && buildPropertiesFile.isFile()) {
						Properties buildProperties = new Properties();
						InputStream inputStream = null;
						try {
							inputStream = FileUtils.openInputStream(buildPropertiesFile);
							buildProperties.load(inputStream);
						} finally {
							IOUtils.closeQuietly(inputStream);
						}
						// Top-level bundle entries are compared with bin.includes in both
						// directions. Example: entries {icons/, Layouts/, build.properties} with
						// bin.includes "icons/": build.properties is ignored, icons/ is matched,
						// and Layouts/ is reported as not listed in build.properties.
						String[] binIncludes = StringUtils.split(buildProperties.getProperty("bin.includes"), ',');
						Set<String> entrieNames = new HashSet<String>();
						@SuppressWarnings("unchecked")
						Enumeration<URL> en = bundle.findEntries("/", "*", false);
						if (en != null) {
							while (en.hasMoreElements()) {
								URL url = en.nextElement();
								url = url != null ? FileLocator.toFileURL(url) : null;
								File file = url != null ? new File(url.getFile()) : null;
								String name = file.getName();
								// A trailing slash is added to directories so that names match the
								// "folder/" form used in bin.includes.
								if (file.isDirectory())
									name += "/";
								entrieNames.add(name);
							}
						}
						// Version-control files, build.properties and Licenses.txt are removed
						// here, so they are never reported as unlisted.
						entrieNames.remove("CVS/");
						entrieNames.remove(".project");
						entrieNames.remove(".cvsignore");
						entrieNames.remove(".gitignore");
						entrieNames.remove("build.properties");
						entrieNames.remove("Licenses.txt");
						for (String binInclude : binIncludes) {
							if (entrieNames.contains(binInclude)) {
								entrieNames.remove(binInclude);
							} else {
								System.err.println("Bin included resource '" + binInclude + "' not found for style project " + id);
							}
						}
						for (String missingBinIncluded : entrieNames)
							System.err.println("Bin included entry '" + missingBinIncluded + "' not found in build.properties file for style project " + id);
					} else {
						System.err.println("Missing build.properties file for style project " + id);
					}

				}

				// Search ide branding
				if (id.equals("com.cyderex.ide.branding")) {
					// The branding bundle is kept for the license check that runs after the loop.
					ideBrandingBundle = bundle;
				}

				// Collect com.cyderex.* bundles
				if (id.startsWith("com.cyderex.")) {
					// These bundles are collected so their Licenses.txt files can be checked after
					// the loop.
					cyderexBundles.add(bundle);
					// Every com.cyderex.* bundle has its sync-jars.xml checked both under /lib
					// and at the bundle root.
					checkSyncJars(bundle, "/lib");
					checkSyncJars(bundle, "");
				}
			}
			// Check eclipse version
			Bundle platformBundle = Platform.getBundle("org.eclipse.platform");
			// Concatenating with "" turns a missing platform bundle into the string "null", which
			// fails the prefix test and is reported.
			String version = "" + (platformBundle != null ? platformBundle.getVersion() : null);
			if (!version.startsWith("4.4.0.v20140925-0400")) {
				System.err.println("Wrong org.eclipse.platform version: found "+version+" instead of 4.4.0.v20140925-0400");
			}

			// Check Licenses.txt
			if (ideBrandingBundle == null) {
				System.err.println("IDE branding plugin not found");
			}
			// A set removes duplicate reports when several bundles list the same license. It is
			// sorted below so the output order is stable.
			Collection<String> missingLines = new HashSet<String>();
			for (Bundle bundle : cyderexBundles) {
				URL url = bundle.getEntry("/Licenses.txt");
				if (url != null) {
					InputStream inStream1 = null;
					try {
						inStream1 = url.openStream();
						@SuppressWarnings("unchecked")
						List<String> lines = IOUtils.readLines(inStream1);
						for (String line : lines) {
							line = line.trim();
							if ("".equals(line))
								continue;
							// Each non-blank line names a license file expected in the branding
							// bundle, with spaces turned into underscores. Example: "Apache
							// License 2.0" becomes "/Licenses/Apache_License_2.0.txt".
							line = "/Licenses/" + StringUtils.replace(line, " ", "_") + ".txt";
							URL url2 = ideBrandingBundle.getEntry(line);
							if (url2 == null) {
								missingLines.add(ideBrandingBundle.getSymbolicName() + line);
							}
						}
					} catch (Throwable exception) {
					} finally {
						// Any error while reading one bundle's list is swallowed by the empty
						// catch, and the loop moves on to the next bundle.
						IOUtils.closeQuietly(inStream1);
					}
				}
			}
			missingLines = new ArrayList<String>(missingLines);
			Collections.sort((List<String>) missingLines);
			for (String missingLine : missingLines)
				System.err.println(missingLine + " not found");
		} catch (Throwable exception) {
		}
	}

	/**
	 * Checks the sizes of the jars listed in the sync-jars.xml file of the
	 * bundle under the given entry prefix.
	 */
	private static void checkSyncJars(Bundle bundle, String entryPrefix) {
		SAXReader xmlReader = new SAXReader();
		// With prefix "" the path is "/sync-jars.xml"; with "/lib" it is "/lib/sync-jars.xml". A
		// bundle without the file is skipped.
		URL url = bundle.getEntry(entryPrefix + "/sync-jars.xml");
		if (url != null) {
			InputStream inStream = null;
			try {
				// Loading of external general entities, parameter entities and external DTDs is
				// turned off before reading, so the parser reads only the file itself.
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				File jarFile = null;
				inStream = url.openStream();
				Element rootElem = xmlReader.read(inStream).getRootElement();
				if (rootElem != null) {
					List<String> failedJarFullNames = new ArrayList<String>();
					@SuppressWarnings("unchecked")
					List<Element> elems = rootElem.selectNodes("target[@name = 'main']/ant");
					for (Element element : elems) {
						String jarName = "";
						String jarSuffix = "";
						// Defaults apply when a property is absent: an empty name and suffix,
						// length 0 (which skips the check), and extension "jar".
						long jarLength = 0l;
						String fileExt = "jar";
						@SuppressWarnings("unchecked")
						List<Element> propElems = element.selectNodes("property");
						for (Element element2 : propElems) {
							String name = element2.valueOf("@name");
							String value = element2.valueOf("@value");
							if ("name".equals(name))
								jarName = value;
							else if ("suffix".equals(name))
								jarSuffix = value;
							else if ("length".equals(name)) {
								try {
									// A length that cannot be parsed becomes 0, so that jar is not
									// checked.
									jarLength = Long.parseLong(value);
								} catch (Throwable exception) {
									jarLength = 0l;
								}
							} else if ("file-ext".equals(name)) {
								// An empty file-ext value keeps the current extension instead of
								// producing a name ending in ".".
								fileExt = StringUtils.defaultIfEmpty(value, fileExt);
							}
							// validate=false marks the jar as not checked and stops reading its
							// properties, so a length that appears later cannot turn the check
							// back on.
							if (name.equals("validate") && value.equals("false")) {
								jarLength = -1l;
								break;
							}
						}
						if (jarLength > 0) {
							// Example: name "foo", suffix "-1.2-sources" and extension "jar" give
							// "foo-1.2-sources.jar", which becomes "foo-1.2src.zip"; the
							// replacement also drops the hyphen.
							String jarFullName = jarName + jarSuffix + "." + fileExt;
							if (jarFullName.endsWith("-sources.jar"))
								jarFullName = StringUtils.replace(jarFullName, "-sources.jar", "src.zip");
							boolean ok = false;

							URL jarUrl = bundle.getEntry(entryPrefix + "/" + jarFullName);
							if (jarUrl != null) {
								jarUrl = FileLocator.toFileURL(jarUrl);
								if (jarUrl != null) {
									jarFile = new File(jarUrl.getFile());
									// Only an exact byte-length match passes; a missing entry
									// leaves ok false and is reported.
									ok = (jarFile.length() == jarLength);
								}
							}
							if (!ok) {
								failedJarFullNames.add(jarFullName);
								System.err.println(bundle.getSymbolicName() + entryPrefix + "/" + jarFullName + ": invalid size. Please run " + bundle.getSymbolicName()
										+ entryPrefix + "/sync-jars.xml and refresh");
							}
						}
					}
				}
			} catch (Throwable exception) {
			} finally {
				// Parse and I/O errors are swallowed by the empty catch; the stream is still
				// closed here.
				IOUtils.closeQuietly(inStream);
			}
		}
	}

	private static void initSystemConsole() {
		// doInitSystemConsole creates console objects and colours, so it runs directly when
		// already on a UI thread and is otherwise posted to the default display.
		if (Display.getCurrent() != null) {
			doInitSystemConsole();
		} else {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					doInitSystemConsole();
				}
			});
		}
	}

	private static void doInitSystemConsole() {

		// Redirection is skipped under the PDE JUnit test applications, in the dev environment or
		// debug configuration, or when useShellConsole is "true"; System.out/err then keep their
		// original streams.
		String cmds = System.getProperty("eclipse.commands");
		if (cmds != null &&
				(StringUtils.contains(cmds, "org.eclipse.pde.junit.runtime.uitestapplication") || StringUtils.contains(cmds,
						"org.eclipse.pde.junit.runtime.nonuithreadtestapplication"))) {
			return;
		}

		if ("true".equals(System.getProperty("wr.dev.environment")) ||
				Configuration.DEBUG) {
			return;
		}

		if ("true".equalsIgnoreCase(System.getProperty("useShellConsole"))) {
			return;
		}

		MessageConsole console;

		// The console is registered with the console manager before its streams are used.
		console = new MessageConsole("System Output", null);
		ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[]{console});
		// streams
		MessageConsoleStream stream = console.newMessageStream();

		// Standard output and standard error go to two streams of the same console, and only the
		// error stream is coloured with the JFace error-text colour.
		System.setOut(new PrintStream(stream));

		stream = console.newMessageStream();
		stream.setColor(JFaceColors.getErrorText(null));
		System.setErr(new PrintStream(stream));
	}
	
	/**
	 * Creating the team label manager happens on a background thread, so its cost stays off the
	 * STARTED listener.
	 */
	private static void launchTeamLabelManager() {
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					getTeamLabelManager();
				} catch (Throwable exception) {
					Logs.logError(exception, null);
				}
			}
		};
		new Thread(runnable, "Launch team label manager").start();
	}

	public static ITeamLabelManager getTeamLabelManager() {
		// Returns the default TeamLabelManagerNew instance through its interface type.
		return TeamLabelManagerNew.getDefault();
	}
	
	/**
	 * Reads only the first occurrence of each flag, and a flag without a following argument is
	 * ignored. Example: "-installStoreItem 42 -installStoreItemName 'My Item'" gives itemId "42"
	 * and itemName "My Item". If neither value is present, no install action runs.
	 */
	private static void installStoreItemsFromCommandLine() {
		try {
			String[] args = Platform.getCommandLineArgs();
			Map<String, String> parameters = Maps.newHashMap();

			int index = ArrayUtils.indexOf(args, "-installStoreItem");
			if (index != -1 && index + 1 < args.length) {
				String itemId = StringUtils.trim(args[index + 1]);
				if (!Strings.isNullOrEmpty(itemId)) {
					parameters.put("itemId", itemId);
				}
			}
			index = ArrayUtils.indexOf(args, "-installStoreItemName");
			if (index != -1 && index + 1 < args.length) {
				String itemName =  StringUtils.trim(args[index + 1]);
				// Leading and trailing quotes are stripped independently, so "'abc" becomes "abc".
				// A lone "'" becomes empty and is not added.
				if(itemName.startsWith("'")){
					itemName = itemName.substring(1);
				}
				if(itemName.endsWith("'")){
					itemName = itemName.substring(0, itemName.length() -1);
				}
				if (!Strings.isNullOrEmpty(itemName)) {
					parameters.put("itemName", itemName);
				}
			}
			if (!parameters.isEmpty()) {
				InstallStoreItemBrowserControlAction.INSTANCE.execute(parameters);
			}
		} catch (Throwable exception) {
			Logs.logError(exception, null);
		}
		
	}

	/**
	 * Runs only when the workbench is running, and waits 20 seconds on its own thread before
	 * checking.
	 */
	private static void checkTags() {
		try {
			if (!PlatformUI.isWorkbenchRunning())
				return;
			Runnable runnable = new Runnable() {
				public void run() {
					try {
						Thread.sleep(20000L);
						ElementNamesChecker.checkTags();
					} catch (Throwable exception) {
						Logs.logError(exception, null);
					}
				}
			};
			new Thread(runnable, "Check tags").start();
		} catch (Throwable exception) {
			Logs.logError(exception, null);
		}
	}

	/**
	 * Both steps share one thread and run in order. Each has its own catch, so a failed browser
	 * control setup does not prevent the UI-tests server from starting.
	 */
	private static void launchBrowserControlManager() {
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					BrowserControlManager.INSTANCE.registerAction(GetBrowserServerIdentityAction.INSTANCE);
					BrowserControlManager.INSTANCE.registerAction(SelectWebElementBrowserControlAction.INSTANCE);
					BrowserControlManager.INSTANCE.registerAction(InstallStoreItemBrowserControlAction.INSTANCE);
					BrowserControlManager.INSTANCE.registerAction(SupportCydeRexStoreInstallerAction.INSTANCE);
					// All four actions are registered before restart is called.
					BrowserControlManager.INSTANCE.restart();
				} catch (Throwable exception) {
					Logs.logError(exception, null);
				}
				try {
					String uiTestsServerPort = System.getProperty("uiTestsServerPort");
					if (!Strings.isNullOrEmpty(uiTestsServerPort)) {
						// A non-numeric port throws here and is logged. The early return below
						// ends only this thread's run.
						int port = Integer.parseInt(uiTestsServerPort);
						Bundle bundle = Platform.getBundle("com.cyderex.ide.ui.tests");
						if (bundle == null) {
							Logs.logWarning("Missing bundle com.cyderex.ide.ui.tests");
							return;
						}
						// The tests server is loaded and started reflectively through the tests
						// bundle's class loader, so this code has no compile-time reference to it.
						// It calls that class's static start(int).
						Class<?> clazz = bundle.loadClass("com.cyderex.ide.ui.tests.UITestsServer");
						Method method = clazz.getMethod("start", int.class);
						method.invoke(null, port);
					}
				} catch (Throwable exception) {
					Logs.logError(exception, null);
				}
			}
		};
		new Thread(runnable, "Launch browser control manager").start();
	}

	/**
	 * Sending usage statistics runs on its own thread, and failures are only logged.
	 */
	private static void sendUsageStatistics() {
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					UsageStatisticsManager.sendUsageStatistics();
				} catch (Throwable exception) {
					Logs.logError(exception, null);
				}
			}
		};
		new Thread(runnable, "Send usage statistics").start();
	}

	/**
	 * The activation time listener is installed from a separate thread, and failures are only
	 * logged.
	 */
	private static void installActivationTimeListener() {
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					UsageStatisticsManager.installActivationTimeListener();
				} catch (Throwable exception) {
					Logs.logError(exception, null);
				}
			}
		};
		new Thread(runnable, "Install activation time listener").start();
	}
	
	/**
	 * Creates the property description helper on a background thread, and failures are only
	 * logged.
	 */
	private static void initPropertyDescriptions() {
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					WRPropertyDescriptionHelper.getDefault();
				} catch (Throwable exception) {
					Logs.logError(exception, null);
				}
			}
		};
		new Thread(runnable, "Init property descriptions").start();
	}

	
	/**
	 * The three steps run in order on one thread. A failure in any step is logged and skips the
	 * steps after it.
	 */
	private static void initUpdateRepositories() {
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					P2Helper.initDefaultRepositories();
					searchCydeRexUpgrader();
					ProductRebuilderManager.manageRebuildAfterProductUpdate();
				} catch (Throwable exception) {
					Logs.logError(exception, null);
				}
			}
		};
		new Thread(runnable, "Init update repositories").start();
	}
	
	
	/**
	 * Public and static; within this class only initUpdateRepositories calls it, from its
	 * background thread.
	 */
	public static final void searchCydeRexUpgrader() {
		CydeRexUpgrader.INSTANCE.search();
	}
	
	/**
	 * Creates the units plug-in instance on a background thread; the thread's name refers to
	 * components.
	 */
	private static void startUnitsPlugin() {
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					UnitsPlugin.getDefault();
				} catch (Throwable exception) {
					Logs.logError(exception, null);
				}
			}
		};
		new Thread(runnable, "Start components plugin").start();
	}
	
}
