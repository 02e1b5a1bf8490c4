/*
 * Acts as the deploy UI plugin and as a listener for deploy events from DeployCore, registering
 * itself on start and removing itself on stop. Static helpers let the user pick, validate and edit
 * local launch configurations, fill a graph editor's toolbar with generate and run actions, and
 * run a launch or generation while blocking on a hidden sheet dialog until a listener callback
 * closes it. Deploy events are printed to one of two lazily created shared consoles, a mobile
 * emulator console or a project build console, with the plugin instance as the lock. When a
 * generation or build task completes, the project's generation errors are read and pushed to the
 * errors view on the UI thread.
 */
package com.cyderex.ide.deploy.ui;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.cloud.CloudServiceType;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.CommonUIPlugin;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;
import com.cyderex.commons.eclipse.ui.dialogs.FilteredListSelectionDialogBuilder;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.MFSelectionAction;
import com.cyderex.commons.mf.ui.console.EclipseConsole;
import com.cyderex.commons.mf.ui.console.EclipseConsoleBuilder;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.startup.ConfigurationOptionsHelper;
import com.cyderex.eclipse.cloud.core.CloudCore;
import com.cyderex.ide.deploy.core.DeployConstants;
import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.DeployExportManager;
import com.cyderex.ide.deploy.core.DeployHelper;
import com.cyderex.ide.deploy.core.DeploymentTaskType;
import com.cyderex.ide.deploy.core.IDeployListener;
import com.cyderex.ide.deploy.core.ProjectType;
import com.cyderex.ide.deploy.core.mobile.dashboard.MobileBuildDashboard;
import com.cyderex.ide.deploy.core.mobile.emulation.MobileEmulatorRegistry;
import com.cyderex.ide.deploy.ui.actions.BuildGraphContextualLaunchAction;
import com.cyderex.ide.deploy.ui.dialogs.DeployConfigurationsDialog;
import com.cyderex.ide.deploy.ui.dialogs.NoAvailableLocalDeployConfigurationDialog;
import com.cyderex.ide.deploy.ui.generator.actions.GenerateAndRunDropDownAction;
import com.cyderex.ide.deploy.ui.generator.actions.GenerateAndRunOnCloudAction;
import com.cyderex.ide.deploy.ui.generator.actions.GenerateDropDownAction;
import com.cyderex.ide.deploy.ui.graphics.DeployImage;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.IWRUIConstants;
import com.cyderex.ide.ui.views.GenerationError;
import com.cyderex.ide.ui.views.GenerationErrorsView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.ILaunchGroup;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.FilteredItemsSelectionDialog;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class DeployUI extends AbstractUIPlugin implements IDeployListener {

	/**
	 * Set in start and cleared in stop. Static helpers that log through getDefault().getBundle()
	 * or lock on getDefault() depend on it while the plugin is started.
	 */
	private static DeployUI plugin;
	/**
	 * Created on the first mobile event that is not a launch execution; no shown code resets it.
	 */
	private static EclipseConsole mobileConsole;
	/**
	 * Read outside the lock before the double check in getEclipseConsole. The close-console
	 * handler sets it back to null, so the next event builds a new console.
	 */
	private static volatile EclipseConsole buildConsole;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Assigned before the listener is registered, so callbacks that call getDefault() find the
		// instance.
		plugin = this;
		DeployCore.getDefault().addDeployListener(this);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Removed before plugin is cleared, so no deploy callback runs after getDefault() starts
		// returning null.
		DeployCore.getDefault().removeDeployListener(this);
		plugin = null;
		super.stop(context);
	}

	public static DeployUI getDefault() {
		return plugin;
	}

	/**
	 * Returns the chosen configuration name, or null on cancel, on an inaccessible project or
	 * after a logged CoreException. If the project has no local configurations, a dialog offers to
	 * create one and its name is returned. Otherwise a single-selection filtered list opens,
	 * preselecting the configuration whose name equals currentDeployName.
	 */
	public static String chooseLocalDeploy(IProject project,
			@Nullable String currentDeployName) {
		try {
			if (project == null || !project.isAccessible()) {
				return null;
			}
			List<ILaunchConfiguration> configurations = Lists.newArrayList();
			ILaunchConfiguration currentConf = null;
			ILaunchConfigurationType type = null;
			String typeId = DeployHelper.getLocalLaunchConfigurationTypeId(project);
			Collection<ILaunchConfiguration> launchConfigurations = DeployCore
					.getLaunchConfigurations(project, new String[] { typeId });
			for (ILaunchConfiguration conf : launchConfigurations) {
				// Every listed configuration was fetched for the same typeId, so the first one's
				// type is used for the dialog title.
				if (type == null) {
					type = conf.getType();
				}
				configurations.add(conf);
				if (currentDeployName != null && currentDeployName.equals(conf.getName())) {
					currentConf = conf;
				}
			}
			if (configurations.isEmpty()) {
				NoAvailableLocalDeployConfigurationDialog dialog = new NoAvailableLocalDeployConfigurationDialog(
						Workbenches.getActiveShell(), typeId, project);
				dialog.open();
				ILaunchConfiguration newConfiguration = dialog.getNewConfiguration();
				if (newConfiguration != null) {
					return newConfiguration.getName();
				}
				return null;
			}
			// The list is non-empty at this point, so the loop has set type from its first
			// element.
			Preconditions.checkNotNull(type);
			LabelProvider labelProvider = new LabelProvider() {
				// Caches one image per launch type, so each type's descriptor creates only one
				// image; dispose frees every cached image.
				private final Map<ILaunchConfigurationType, Image> imgMap = Maps
						.newHashMap();

				@Override
				public String getText(Object element) {
					return ((ILaunchConfiguration) element).getName();
				}

				@Override
				public Image getImage(Object element) {
					ILaunchConfigurationType type;
					try {
						type = ((ILaunchConfiguration) element).getType();
					} catch (Throwable e) {
						// A configuration whose type cannot be read is shown without an image.
						return null;
					}
					Image img = imgMap.get(type);
					if (img == null) {
						img = DebugUITools.getDefaultImageDescriptor(type)
								.createImage();
						imgMap.put(type, img);
					}
					return img;
				}

				public void dispose() {
					for (Image img : imgMap.values()) {
						img.dispose();
					}
					imgMap.clear();
				}
			};
			// One-element arrays let the anonymous link listener set the flag and reach the
			// dialog, which is only built after this function is created.
			final boolean[] restartDialog = new boolean[1];
			final FilteredItemsSelectionDialog[] dialog = new FilteredItemsSelectionDialog[1];
			Function<Composite, Control> extendedContentAreaCreator = new Function<Composite, Control>() {
				private static final String ANCHOR_TEXT = "Deploy Configurations...";

				public Control apply(Composite parent) {
					Composite extendedPanel = new Composite(parent, SWT.NONE);
					extendedPanel.setFont(extendedPanel.getParent().getFont());
					GridDataFactory.fillDefaults().grab(true, false)
							.applyTo(extendedPanel);
					GridLayoutFactory.fillDefaults().applyTo(extendedPanel);

					Link link = new Link(extendedPanel, SWT.NONE);
					link.setText(String.format("<a>%s</a>.", ANCHOR_TEXT));
					GridDataFactory.fillDefaults().grab(true, false).applyTo(link);
					link.addListener(SWT.Selection, new Listener() {
						public void handleEvent(Event event) {
							// event.text holds the anchor's text, which identifies the link that
							// was clicked.
							if (ANCHOR_TEXT.equals(event.text)) {
								try {
									DeployUI.editLaunchConfiguration(null,
											project, null);
								} catch (Throwable exception) {
									Logs.logError(exception, exception
											.getLocalizedMessage(),
											DeployUI.getDefault().getBundle());
								}
								// After the configurations dialog returns, the selection dialog is
								// closed and the flag makes the method call itself. The list is
								// then rebuilt, including configurations created or renamed in the
								// meantime.
								restartDialog[0] = true;
								dialog[0].close();
							}
						}
					});

					return extendedPanel;
				}
			};
			// Stored under the same key that is passed to settingsKey below, and written before
			// the dialog is built.
			Dialogs.getDialogSettings(
					CommonUIPlugin.getDefault(), "chooseLocalDeployDialog")
					.put(
							"ShowStatusLine", false);
			dialog[0] = new FilteredListSelectionDialogBuilder()
					.shell(Workbenches.getActiveShell())
					.title(new StringBuilder().append("Select ")
							.append(type.getName()).append(" Deploy").toString())
					.singleSelection().items(configurations)
					.listLabelProvider(labelProvider).detailsLabelProvider(
							labelProvider)
					.settingsKey(
							"chooseLocalDeployDialog")
					.extendedContentAreaCreator(extendedContentAreaCreator)
					.build();
			dialog[0].setHelpAvailable(false);
			if (currentConf != null) {
				dialog[0].setInitialSelections(new Object[] { currentConf });
			}
			// The result is read before the restart flag is checked, so a restart wins over an OK
			// press.
			boolean okPressed = (dialog[0].open() == Window.OK);
			if (restartDialog[0]) {
				// Each round opens a fresh dialog with the same current name preselected.
				return chooseLocalDeploy(project, currentDeployName);
			}
			if (okPressed) {
				final Object[] result = dialog[0].getResult();
				// An OK press with an empty result falls through to null.
				if (result != null && result.length > 0) {
					ILaunchConfiguration conf = (ILaunchConfiguration) result[0];
					return conf.getName();
				}
			}
			return null;
		} catch (CoreException e) {
			Logs.logError(e, e.getLocalizedMessage(), getDefault().getBundle());
			return null;
		}
	}

	/**
	 * Returns null when the name is valid or when there is nothing to check: null or empty name,
	 * inaccessible project, or any logged error. The error text is returned only when no local
	 * configuration has exactly that name. Example: with configurations "dev" and "prod", "dev"
	 * gives null and "test" gives "Invalid local configuration".
	 */
	public static String validateLocalDeploy(IProject project,
			@Nullable String configurationName) {
		try {
			if (project == null || !project.isAccessible()
					|| Strings.isNullOrEmpty(configurationName)) {
				return null;
			}
			String typeId = DeployHelper.getLocalLaunchConfigurationTypeId(project);
			Collection<ILaunchConfiguration> launchConfigurations = DeployCore
					.getLaunchConfigurations(project, new String[] { typeId });
			for (ILaunchConfiguration conf : launchConfigurations) {
				if (configurationName.equals(conf.getName())) {
					return null;
				}
			}
			return "Invalid local configuration";
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), getDefault().getBundle());
			return null;
		}
	}

	/**
	 * Returns the dialog's int result, or 1 after logging when the group is missing or different,
	 * or the configuration is not found. DeployConfigurationsDialog.ENABLED chooses between the
	 * project's own dialog and the standard launch group dialog.
	 */
	@SuppressWarnings("unchecked")
	public static int editLaunchConfiguration(ILaunchConfiguration configuration,
			IProject filterProject, Collection<String> typeIdFilters)
			throws CoreException {
		if (DeployConfigurationsDialog.ENABLED) {
			// hide web ratio cloud launch configuration type
			try {
				// When the cloud service is not available, the cloud launch type is removed by
				// reflection from the launch manager's own type list. The change stays in that
				// list after the dialog closes. Any failure is logged and the dialog still opens.
				if (!CloudCore.getDefault().isAvailable(
						CloudServiceType.CYDEREX_CLOUD)) {
					ILaunchManager launchManager = DebugPlugin.getDefault()
							.getLaunchManager();
					List<ILaunchConfigurationType> types = null;
					ILaunchConfigurationType typeToRemote = null;
					for (ILaunchConfigurationType type : launchManager
							.getLaunchConfigurationTypes()) {
						if ("com.cyderex.ide.deploy.core.CydeRexCloudLaunchConfigurationType"
								.equals(type.getIdentifier())) {
							Field field = launchManager.getClass()
									.getDeclaredField(
											"fLaunchConfigurationTypes");
							field.setAccessible(true);
							types = (List<ILaunchConfigurationType>) field
									.get(launchManager);
							typeToRemote = type;
						}
					}
					// types stays null when no type matches the identifier, and then nothing is
					// removed.
					if (types != null) {
						types.remove(typeToRemote);
					}
				}
			} catch (Throwable t) {
				Logs.logError(t, getDefault().getBundle());
			}

			return DeployConfigurationsDialog.editLaunchConfiguration(
					configuration, filterProject, typeIdFilters,
					"com.cyderex.ide.build.launchGroup",
					"cyderexBuild");
		} else {
			// A null configuration opens the build launch group with nothing selected.
			if (configuration == null) {
				return DebugUITools.openLaunchConfigurationDialogOnGroup(
						Workbenches.getActiveShell(), null,
						"com.cyderex.ide.build.launchGroup");
			}
			ILaunchConfigurationType launchConfigurationType = configuration
					.getType();
			ILaunchGroup group = DebugUITools.getLaunchGroup(configuration,
					"cyderexBuild");
			// The group is looked up for the "cyderexBuild" mode. A missing group or one with
			// another identifier is logged and returns 1 without opening a dialog.
			if (group == null) {
				Logs.logError(null, new StringBuilder().append(
						"Group not available for type ").append(
						launchConfigurationType).toString()
						, getDefault().getBundle());
				return 1;
			}
			String groupIdentifier = group.getIdentifier();
			if (!"com.cyderex.ide.build.launchGroup"
					.equals(group.getIdentifier())) {
				Logs
						.logError(null, new StringBuilder().append(
								"Invalid group ").append(groupIdentifier)
								.toString(), getDefault().getBundle());
				return 1;
			}
			// A configuration stored in the metadata has no workspace file and is selected as is.
			if (configuration.getFile() == null) {
				return DebugUITools.openLaunchConfigurationDialogOnGroup(
						Workbenches.getActiveShell(), new StructuredSelection(configuration),
						"com.cyderex.ide.build.launchGroup");
			}
			// Fetches the project's configurations of the same type and matches by name, so the
			// selection holds the instance from DeployCore's list.
			Collection<ILaunchConfiguration> launchConfigurations = DeployCore
					.getLaunchConfigurations(configuration.getFile()
							.getProject(),
							new String[] { launchConfigurationType
									.getIdentifier() });
			for (ILaunchConfiguration conf : launchConfigurations) {
				if (conf.getName().equals(configuration.getName())) {
					return DebugUITools
							.openLaunchConfigurationDialogOnGroup(
									Workbenches.getActiveShell(),
									new StructuredSelection(conf),
									"com.cyderex.ide.build.launchGroup");
				}
			}
			// No configuration of that type in the file's project has the same name.
			Logs.logError(null, "Configuration not found", getDefault().getBundle());
			return 1;
		}
	}

	public static Collection<ILaunchConfiguration> exportDeployLaunchConfigurations(
			IProject project, String modeAsString) {
		return DeployExportManager.exportDeployLaunchConfigurations(project, modeAsString);
	}

	/**
	 * Mobile projects get generate-and-run only when local emulation is supported. Other projects
	 * get full generation if local deploy is supported, else cloud generate-and-run if cloud
	 * providers are supported and the action computes as enabled. The contextual launch action is
	 * appended last in every case.
	 */
	public static void fillProjectFormEditorToolBar(IToolBarManager toolBarManager,
			final MFGraphEditor graphEditor) {
		// Always reports the editor's current input model as the selection. The listener methods
		// do nothing, so actions read the model only when update() is called.
		ISelectionProvider selectionProvider = new ISelectionProvider() {
			public void setSelection(ISelection selection) {
			}

			public void removeSelectionChangedListener(
					ISelectionChangedListener listener) {
			}

			public ISelection getSelection() {
				return new StructuredSelection(graphEditor.getMultiEditor()
						.getInputModel());
			}

			public void addSelectionChangedListener(
					ISelectionChangedListener listener) {
			}
		};
		IProject project = graphEditor.getMultiEditor().getModelFile().getProject();
		if (ProjectNatures.hasNature(project,
				"com.cyderex.ide.MobileNature")) {
			if (ConfigurationOptionsHelper.supportMobileLocalEmulation()) {
				MFSelectionAction genAndRunAction = GenerateAndRunDropDownAction
						.createGenerateAndRunAction();
				genAndRunAction.setSelectionProvider(selectionProvider);
				// Called once, after the provider is set, so the action's state reflects the
				// editor's model when added.
				genAndRunAction.update();
				toolBarManager.add(genAndRunAction);

				toolBarManager.add(new Separator());
			}
		} else {
			if (ConfigurationOptionsHelper.supportLocalDeploy()) {
				MFSelectionAction genFullAction = GenerateDropDownAction
						.createGenerateFullWebProjectAction();
				genFullAction.setSelectionProvider(selectionProvider);
				genFullAction.update();
				toolBarManager.add(genFullAction);
				toolBarManager.add(new Separator());
			} else if (ConfigurationOptionsHelper.supporteWRCloudProviders()
					&& GenerateAndRunOnCloudAction.computeEnabled()) {
				MFSelectionAction genAndRunOnCloudAction = GenerateAndRunDropDownAction
						.createGenerateAndRunOnCloudAction();
				genAndRunOnCloudAction.setSelectionProvider(selectionProvider);
				genAndRunOnCloudAction.update();
				toolBarManager.add(genAndRunOnCloudAction);
				toolBarManager.add(new Separator());
			}
		}
		toolBarManager.add(new BuildGraphContextualLaunchAction());
	}

	/**
	 * Delegates unchanged to runDefaultOpenAction.
	 */
	public static final boolean runDefaultOpenDeployAction(Object element)
			throws CoreException {
		return runDefaultOpenAction(element);
	}

	/**
	 * Delegates unchanged to runDefaultOpenAction.
	 */
	public static final boolean runDefaultOpenBuildAction(Object element)
			throws CoreException {
		return runDefaultOpenAction(element);
	}

	/**
	 * Returns true only when the element is an IFile that DeployCore maps to a launch
	 * configuration, after opening the editor filtered to that file's project. Returns false
	 * otherwise.
	 */
	public static final boolean runDefaultOpenAction(Object element)
			throws CoreException {
		if (!(element instanceof IFile)) {
			return false;
		}
		IFile file = (IFile) element;
		ILaunchConfiguration configuration = DeployCore
				.getLaunchConfiguration(file);
		if (configuration == null) {
			return false;
		}
		DeployUI.editLaunchConfiguration(configuration, file.getProject(), null);
		return true;
	}

	public static final void runDeploy(@Nonnull final IProject project,
			final String configurationName) throws Throwable {
		// Runs the launch in deploy mode.
		runLaunch(project, configurationName, DeployConstants.LaunchMode.DEPLOY);
	}

	/**
	 * Blocks the caller until the run ends: a modal sheet dialog opens and a listener closes it
	 * when the deploy is done or stopped. A blank name generates the project model directly.
	 * Otherwise the mode's archive folder supplies the launch file, which is launched in the
	 * foreground. A Throwable reported through deployStopped is rethrown after the listener is
	 * removed.
	 */
	public static final void runLaunch(@Nonnull final IProject project,
			final String configurationName, final DeployConstants.LaunchMode launchMode) throws Throwable {
		Preconditions.checkNotNull(project);
		final Display display = Displays.getDisplay();
		// No buttons and, through configureShell, a zero size, so the dialog only serves as a
		// modal wait loop with the running message as its title.
		final MessageDialog dialog = new MessageDialog(null, launchMode.runningMessage,
				null, "", 0, new String[0], 0) {
			@Override
			protected int getShellStyle() {
				return super.getShellStyle() | SWT.SHEET;
			}

			@Override
			protected void configureShell(Shell shell) {
				super.configureShell(shell);
				shell.setSize(0, 0);
			}
		};
		// Set once the run stops or finishes. If set before open, the wait is skipped, so a run
		// that ends synchronously does not leave a dialog with nothing to close it.
		final Boolean[] flag = { false };
		final Throwable[] exceptions = new Throwable[1];
		IDeployListener deployListener = new IDeployListener() {
			public void deployStart(DeployContext context,
					IProgressMonitor monitor) {
			}

			public void taskDone(DeployContext context,
					DeploymentTaskType taskType) {
			}

			public void deployStopped(DeployContext context, String message,
					Throwable exception) {
				exceptions[0] = exception;
				flag[0] = true;
				closeDialog();
			}

			private void closeDialog() {
				flag[0] = true;
				try {
					// Queued on the UI thread because callbacks may come from other threads. If
					// the event arrives after the flag check, the queued close runs inside the
					// dialog's own event loop. Errors are ignored, since the dialog may not be
					// open or may already be disposed.
					display.asyncExec(new Runnable() {
						public void run() {
							try {
								dialog.close();
							} catch (Throwable e) {
							}
						}
					});
				} catch (Throwable e) {
				}
			}

			public void deployDone(DeployContext context) {
				closeDialog();
			}

			public void message(DeployContext context, String message,
					int priority) {
			}
		};
		DeployCore.getDefault().addDeployListener(deployListener);
		try {
		if (Strings2.isBlank(configurationName)) {
			IWebProject webProject = readWebProject(project);
			DeployHelper.generate(project, webProject, new NullProgressMonitor());
		} else {
			// Example: name "local" resolves to "local.launch" inside
			// launchMode.archiveFolderName.
			IFile file = project.getFolder(launchMode.archiveFolderName)
					.getFile(new StringBuilder().append(configurationName)
							.append(".launch").toString());
			ILaunchConfiguration config = DeployCore
					.getLaunchConfiguration(file);
			// Throws with the formatted message when no configuration exists for that file; the
			// finally block still removes the listener.
			Preconditions.checkNotNull(config, "Configuration %s not found for project %s (file=%s)",
					configurationName, project.getName(), file);
			DebugUIPlugin.launchInForeground(config,
					"cyderexBuild");
		}
		if (!flag[0]) {
			dialog.open();
		}
		} finally {
			// The listener is removed after the wait, or when the launch fails early. A failure
			// reported through deployStopped is rethrown here; deployDone leaves exceptions[0] null.
			DeployCore.getDefault().removeDeployListener(deployListener);
		}
		if (exceptions[0] != null) {
			throw exceptions[0];
		}
	}

	/**
	 * Reads Model.wr at the project root through the "webml" persister and casts the root element
	 * of the loaded model.
	 */
	private static IWebProject readWebProject(IProject project) throws Exception {
		IFile modelFile = project.getFile("Model.wr");
		return (IWebProject) MFRegistry
				.getModelPersister("webml")
				.readModel(modelFile, null).rootElement;
	}

	/**
	 * syncExec runs the lookup on the UI thread, where the active multi editor is read. Any
	 * failure, such as no active editor, yields null.
	 */
	public static final IProject getCurrentEditingProject() {
		try {
			final IProject[] prj = new IProject[1];
			Displays.getDisplay().syncExec(new Runnable() {
				public void run() {
					try {
						prj[0] = MFPlugin
								.getDefault()
								.getFile(
										MFUIPlugin.getActiveMultiEditor()
												.getInputModel()).getProject();
					} catch (Throwable e) {
					}
				}
			});
			return prj[0];
		} catch (Throwable e1) {
			return null;
		}
	}

	/**
	 * Begins a console session. Unless the "wr-autogen" system property is "true" in any case, the
	 * errors view is cleared if it is already open; passing false never opens it. syncExec makes
	 * the clear finish before later task events add errors.
	 */
	public void deployStart(DeployContext context, IProgressMonitor monitor) {
		getEclipseConsole(context).beginSession();
		try {
			if (!"true".equalsIgnoreCase(System.getProperty("wr-autogen"))) {
				Displays.getDisplay().syncExec(new Runnable() {
					public void run() {
						try {
							GenerationErrorsView view = getGenerationErrorView(false);
							if (view != null) {
								view.clear();
							}
						} catch (Exception e) {
							Logs.logError(e, e.getLocalizedMessage(), getDefault()
									.getBundle());
						}
					}
				});
			}
		} catch (Exception e) {
			Logs.logError(e, e.getLocalizedMessage(), getDefault().getBundle());
		}
	}

	@SuppressWarnings("unchecked")
	public void taskDone(final DeployContext context, DeploymentTaskType taskType) {
		// Only these five generation and build task types collect errors; every other task type is
		// ignored.
		if (DeploymentTaskType.GENERATE_WEB_APPLICATION == taskType
				|| DeploymentTaskType.GENERATE_ENTERPRISE_APPLICATION == taskType
				|| DeploymentTaskType.GENERATE_MOBILE_APPLICATION == taskType
				|| DeploymentTaskType.BUILD_MOBILE_APP == taskType
				|| DeploymentTaskType.GENERATE_PROCESS_ARCHIVE == taskType) {
			Element errorsDoc = DeployHelper.getGenerationErrors(context
					.getProject());
			// No errors document for the project means nothing to report.
			if (errorsDoc == null) {
				return;
			}
			final List<GenerationError> errors = GenerationError.readErrors(context
					.getProject(), context.getRootElement(), errorsDoc);
			if (!errors.isEmpty()) {
				Display display = PlatformUI.getWorkbench().getDisplay();
				display.asyncExec(new Runnable() {
					public void run() {
						try {
							// errors is non-empty here, so the view is shown, and opened if
							// needed, rather than only found.
							GenerationErrorsView view = getGenerationErrorView(!errors
									.isEmpty());
							if (view != null) {
								view.addGenerationErrors(context.getProject(),
										errors);
							}
							// Each error is also marked as a template evaluation problem after
							// being added to the view.
							for (GenerationError error : errors) {
								error.markTemplateEvaluateProblem();
							}
						} catch (Exception e) {
							Logs.logError(e, e.getLocalizedMessage(), getDefault()
									.getBundle());
						}
					}
				});
			}
		}
	}

	/**
	 * With show true the view is opened visible without activating it. With false it is returned
	 * only if already open, otherwise null. Opening can throw PartInitException.
	 */
	private static GenerationErrorsView getGenerationErrorView(boolean show)
			throws PartInitException {
		IWorkbenchPage page = Workbenches.getActivePage();
		if (show) {
			return (GenerationErrorsView) page.showView(
					IWRUIConstants.ID_GENERATION_ERRORS_VIEW, null,
					IWorkbenchPage.VIEW_VISIBLE);
		} else {
			return (GenerationErrorsView) page
					.findView(IWRUIConstants.ID_GENERATION_ERRORS_VIEW);
		}
	}

	/**
	 * The message and any stack trace are both printed at priority 0, which maps to ERROR.
	 */
	public void deployStopped(DeployContext context, String message, Throwable exception) {
		message(context, message, 0);
		if (exception != null) {
			StringWriter strWriter = new StringWriter();
			PrintWriter writer = new PrintWriter(strWriter);
			exception.printStackTrace(writer);
			message(context, strWriter.toString(), 0);
		}
	}

	public void deployDone(DeployContext context) {
	}

	public void message(DeployContext context, String message, int priority) {
		getEclipseConsole(context).printMessage(message,
				getLoggerPriority(priority));
	}

	/**
	 * Maps 0 to ERROR and 1 to WARN; every other value, 4 included, maps to DEBUG.
	 */
	private static EclipseConsole.Priority getLoggerPriority(int priority) {
		switch (priority) {
		case 0:
			return EclipseConsole.Priority.ERROR;
		case 1:
			return EclipseConsole.Priority.WARN;
		case 4:
			return EclipseConsole.Priority.DEBUG;
		default:
			return EclipseConsole.Priority.DEBUG;
		}
	}

	private static EclipseConsole getEclipseConsole(DeployContext context) {
		// Mobile runs that are not launch executions go to the mobile console with auto-focus off.
		// Everything else goes to the build console, with auto-focus on only when the context has
		// no generation errors.
		if (ProjectType.MOBILE == context.getProjectType()
				&& !context.isLaunchExecution()) {
			// Double-checked creation under the plugin instance lock, so concurrent first events
			// create only one console.
			if (mobileConsole == null) {
				synchronized (getDefault()) {
					if (mobileConsole == null) {
						mobileConsole = createMobileConsole(context);
					}
				}
			}
			return mobileConsole.setAutoFocus(false);
		} else {
			// A local copy keeps a concurrent close that sets buildConsole to null from affecting
			// this call. Under the lock the field is read again after any creation.
			EclipseConsole console = buildConsole;
			if (console == null) {
				synchronized (getDefault()) {
					if (buildConsole == null) {
						buildConsole = createBuildConsole(context);
					}
					console = buildConsole;
				}
			}
			return console.setAutoFocus(context.getGenerationErrors() == null);
		}
	}

	/**
	 * The terminate action stops all emulators and marks every dashboard project's emulation and
	 * server waits unavailable. It then disables itself and prints a warning line.
	 */
	private static EclipseConsole createMobileConsole(DeployContext context) {
		EclipseConsole.ActionHandler terminateHanlder = new EclipseConsole.ActionHandler() {
			public String getActionName() {
				return "Stop Mobile Emulator";
			}

			public void execute(EclipseConsole console, Action action)
					throws Exception {
				MobileEmulatorRegistry.stopAllEmulators();
				MobileBuildDashboard dashboard = DeployCore.getDefault()
						.getMobileBuildDashboard();
				for (String projectName : dashboard.projectNames()) {
					dashboard.reportEmulationWait(projectName,
							MobileBuildDashboard.WaitState.UNAVAILABLE);
					dashboard.reportServerWait(projectName, MobileBuildDashboard.WaitState.UNAVAILABLE);
				}
				action.setEnabled(false);
				console.printMessage("Mobile emulator stopped",
						EclipseConsole.Priority.WARN);
			}
		};
		return EclipseConsoleBuilder.newConsole("Mobile Emulator")
				.image(DeployImage.MOBILE_CONSOLE.getDescriptor())
				.withTerminate(terminateHanlder).logTime("HH:mm:ss,SSS").build();
	}

	/**
	 * The cancel action destroys the console and clears buildConsole under the same lock used by
	 * getEclipseConsole, so the next build event creates a new console.
	 */
	private static EclipseConsole createBuildConsole(DeployContext context) {
		EclipseConsole.ActionHandler cancelHanlder = new EclipseConsole.ActionHandler() {
			public String getActionName() {
				return "Close Console";
			}

			public void execute(EclipseConsole console, Action action)
					throws Exception {
				synchronized (getDefault()) {
					console.destroy();
					buildConsole = null;
				}
			}
		};
		return EclipseConsoleBuilder.newConsole("Project Build")
				.image(DeployImage.BUILD.getDescriptor()).logTime(
						"HH:mm:ss,SSS").withCancel(cancelHanlder).build();
	}

}
