package com.cyderex.commons.mf.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.IMFSaveProcessor;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.model.IModelPersister;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.commons.mf.ui.contributors.PerspectiveContributorHelper;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;

/**
 * Activator of the model framework's UI: one edit domain (and command stack) per model, the
 * extension points of the UI (initializers, contributors, plug-in actions), and the helpers to
 * open, load and save models from the UI.
 */
public class MFUIPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.cyderex.commons.mf.ui";

	/** Extension points: each element names its implementation in the attribute "class". */
	public static final String EXT_UI_INITIALIZERS = PLUGIN_ID + ".uiInitializers";
	public static final String EXT_CONTRIBUTORS = PLUGIN_ID + ".contributors";
	public static final String EXT_PLUGIN_ACTIONS = PLUGIN_ID + ".pluginActions";

	/** Image formats of diagram exports, with their file extension and SWT format. */
	public static enum ImageFormat {
		PNG("png", org.eclipse.swt.SWT.IMAGE_PNG), GIF("gif", org.eclipse.swt.SWT.IMAGE_GIF),
		JPEG("jpg", org.eclipse.swt.SWT.IMAGE_JPEG), BMP("bmp", org.eclipse.swt.SWT.IMAGE_BMP);

		public final String extension;

		public final int swtFormat;

		private ImageFormat(String extension, int swtFormat) {
			this.extension = extension;
			this.swtFormat = swtFormat;
		}
	}

	private static MFUIPlugin plugin;

	private final Map<IMFRootElement, MFEditDomain> editDomains = new IdentityHashMap<IMFRootElement, MFEditDomain>();

	private boolean initDone;

	public MFUIPlugin() {
		plugin = this;
	}

	public static MFUIPlugin getDefault() {
		return plugin;
	}

	/**
	 * The classpath of the scripts of a model: the runtime libraries, the model's project and the
	 * projects it refers to.
	 */
	public static com.cyderex.commons.mf.ui.editors.script.IClasspathInfo createClasspathInfo(IMFRootElement rootElement) {
		java.util.List<org.eclipse.core.resources.IProject> projects = new java.util.ArrayList<org.eclipse.core.resources.IProject>();
		org.eclipse.core.resources.IFile file = rootElement == null || com.cyderex.commons.mf.MFPlugin.getDefault() == null ? null
				: com.cyderex.commons.mf.MFPlugin.getDefault().getFile(rootElement);
		if (file != null) {
			projects.add(file.getProject());
		}
		if (rootElement != null) {
			// none when the project's dependencies are off
			org.eclipse.core.resources.IProject[] referenced = com.cyderex.commons.mf.MFPlugin.getCurrentReferencedProjects(rootElement);
			for (org.eclipse.core.resources.IProject project : referenced != null ? referenced : new org.eclipse.core.resources.IProject[0]) {
				if (!projects.contains(project)) {
					projects.add(project);
				}
			}
		}
		return new com.cyderex.commons.mf.ui.editors.script.ScriptClasspathInfo(true,
				projects.toArray(new org.eclipse.core.resources.IProject[projects.size()]), null, null);
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		getPreferenceStore().setDefault(
				com.cyderex.commons.mf.ui.browsercontrol.BrowserControlManager.PORT_RANGE_PREFERENCE,
				com.cyderex.commons.mf.ui.browsercontrol.BrowserControlManager.DEFAULT_PORT_RANGE);
		getPreferenceStore().setDefault(com.cyderex.commons.mf.ui.figures.AbstractPolylineConnectionFigure.TOLERANCE_PREFERENCE, 2);
		// the delimiters a new template declares (its "#?delimiters" line), those of the component templates
		getPreferenceStore().setDefault("TEMPLATE_START_SCRIPTLET_DELIMITER", "[%");
		getPreferenceStore().setDefault("TEMPLATE_END_SCRIPTLET_DELIMITER", "%]");
		getPreferenceStore().setDefault("TEMPLATE_START_EXPRESSION_DELIMITER", "[%=");
		getPreferenceStore().setDefault("TEMPLATE_END_EXPRESSION_DELIMITER", "%]");
		// the wizards the running edition doesn't offer leave the wizard dialogs once the workbench has started
		EventHandler removeInvalidWizards = event -> PlatformUI.getWorkbench().getDisplay()
				.asyncExec(PerspectiveContributorHelper::removeInvalidWizards);
		context.registerService(EventHandler.class, removeInvalidWizards,
				new Hashtable<String, Object>(Map.of(EventConstants.EVENT_TOPIC, UIEvents.UILifeCycle.APP_STARTUP_COMPLETE)));
		if (PlatformUI.isWorkbenchRunning() && !PlatformUI.getWorkbench().isStarting()) {
			removeInvalidWizards.handleEvent(null);
		}
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		editDomains.clear();
		plugin = null;
		super.stop(context);
	}

	public boolean isInitDone() {
		runUIInitializers();
		return initDone;
	}

	/**
	 * Runs the UI initializers once, when what they register is first asked for (MFUIRegistry, isInitDone), not at this
	 * plug-in's start: the product's splash starts it before the workbench exists, and making an initializer starts the
	 * IDE plug-in it belongs to, whose start may need the workbench.
	 */
	static void runUIInitializers() {
		synchronized (MFUIRegistry.class) {
			if (plugin != null && !plugin.initDone) {
				plugin.initDone = true;
				for (IMFUIInitializer initializer : createExecutables(EXT_UI_INITIALIZERS, IMFUIInitializer.class)) {
					initializer.init();
				}
			}
		}
	}

	private static <T> List<T> createExecutables(String extensionPointId, Class<T> type) {
		List<T> result = new ArrayList<T>();
		if (Platform.getExtensionRegistry() == null) {
			return result;
		}
		for (IConfigurationElement element : Platform.getExtensionRegistry()
				.getConfigurationElementsFor(extensionPointId)) {
			try {
				Object object = element.createExecutableExtension("class");
				if (type.isInstance(object)) {
					result.add(type.cast(object));
				}
			} catch (CoreException e) {
				if (getDefault() != null) {
					getDefault().getLog().log(e.getStatus());
				}
			}
		}
		return result;
	}

	/** The contributors registered at the contributors extension point that are of the type. */
	public static <T> List<T> getMFUIContributorsByType(Class<T> type) {
		return createExecutables(EXT_CONTRIBUTORS, type);
	}

	/** New instances of the plug-in actions, bound to the editor: the id is the extension's (else the class name), the text its label. */
	public List<PluginSelectionAction> createPluginActions(MFGraphEditor editor) {
		List<PluginSelectionAction> actions = new ArrayList<PluginSelectionAction>();
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXT_PLUGIN_ACTIONS)) {
			try {
				PluginSelectionAction action = (PluginSelectionAction) element.createExecutableExtension("class");
				action.setId(element.getAttribute("id") != null ? element.getAttribute("id") : element.getAttribute("class"));
				action.setText(element.getAttribute("label"));
				action.setWorkbenchPart(editor);
				actions.add(action);
			} catch (CoreException e) {
				getLog().log(e.getStatus());
			}
		}
		return actions;
	}

	/** The edit domain of the element's model, shared by all its editors; created on first use. */
	public synchronized MFEditDomain getEditDomain(IMFElement element) {
		IMFRootElement root = element == null ? null : element.getRootElement();
		if (root == null) {
			return null;
		}
		MFEditDomain domain = editDomains.get(root);
		if (domain == null) {
			domain = new MFEditDomain(null);
			editDomains.put(root, domain);
		}
		return domain;
	}

	/**
	 * Loads the model of the file. Registered, it is the model shared by the workbench (the one
	 * already loaded if any); otherwise a private copy read from the file.
	 */
	public IMFRootElement createModel(IFile file, String modelId, boolean register, IProgressMonitor monitor)
			throws com.cyderex.commons.mf.MFException, org.eclipse.core.runtime.CoreException {
		IMFRootElement root = register ? MFPlugin.getModelOrCreate(file, modelId)
				: MFRegistry.getModelPersister(modelId).readModel(file, monitor).getRootElement();
		if (!register && root != null) {
			MFPlugin.getDefault().setReadFile(root, file);
		}
		// with the id provider of its model (callers that only read detach its listeners)
		if (root != null && root.getIdProvider() == null && MFUIRegistry.getIdProviderClass(modelId) != null) {
			initIdProvider(root, file.getProject());
		}
		return root;
	}

	/** Forgets a model registered for its file, with the UI state kept for it (its edit domain and command history). */
	public synchronized void unregister(IMFRootElement model) {
		MFEditDomain domain = editDomains.remove(model);
		if (domain != null) {
			domain.getCommandStack().flush();
		}
		IFile file = MFPlugin.getDefault().getFile(model);
		if (file != null && MFPlugin.getDefault().getModel(file) == model) {
			MFPlugin.getDefault().unregisterModel(file);
		}
	}

	public IProject[] getReferencedProjects(IMFRootElement rootElement) {
		return MFPlugin.getDefault().getReferencedProjects(rootElement);
	}

	/** The open multi-page editors whose model is the given one. */
	public Collection<IEditorPart> getWorkingEditors(IMFRootElement rootElement) {
		List<IEditorPart> editors = new ArrayList<IEditorPart>();
		if (!PlatformUI.isWorkbenchRunning()) {
			return editors;
		}
		for (IWorkbenchWindow window : getWorkbench().getWorkbenchWindows()) {
			for (IWorkbenchPage page : window.getPages()) {
				for (IEditorReference reference : page.getEditorReferences()) {
					IEditorPart editor = reference.getEditor(false);
					if (editor instanceof MFMultiEditor && ((MFMultiEditor) editor).getInputModel() == rootElement) {
						editors.add(editor);
					}
				}
			}
		}
		return editors;
	}

	public static void saveProject(IMFRootElement rootElement, IFile file, IProgressMonitor monitor)
			throws java.io.IOException, org.eclipse.core.runtime.CoreException {
		saveProject(rootElement, MFRegistry.getSaveProcessor(rootElement.getModelId()),
				MFRegistry.getModelPersister(rootElement.getModelId()), file, monitor, false);
	}

	/** Writes the model to the file with the persister of its model, after its save processor adjusted it. */
	public static void saveProject(IMFRootElement rootElement, IMFSaveProcessor saveProcessor,
			IModelPersister modelPersister, IFile file, IProgressMonitor monitor, boolean flag)
			throws java.io.IOException, org.eclipse.core.runtime.CoreException {
		if (saveProcessor != null) {
			saveProcessor.process(rootElement, file.getProject());
		}
		MFPlugin.getDefault().setInUse(rootElement, true);
		try {
			(modelPersister != null ? modelPersister : MFRegistry.getModelPersister(rootElement.getModelId()))
					.writeModel(rootElement, file, flag);
		} finally {
			MFPlugin.getDefault().setInUse(rootElement, false);
		}
	}

	/**
	 * Creates the id provider registered for the model (MFUIRegistry.registerIdProviderClass),
	 * sets it on the model and returns it; the caller disposes it.
	 */
	public static IMFIdProvider initIdProvider(IMFRootElement rootElement, IProject project) {
		Class<? extends AbstractMFIdProvider> type = MFUIRegistry.getIdProviderClass(rootElement.getModelId());
		if (type == null) {
			throw new IllegalStateException("No id provider registered for model " + rootElement.getModelId());
		}
		AbstractMFIdProvider provider;
		try {
			provider = type.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create id provider " + type.getName(), e);
		}
		provider.init(rootElement, project);
		rootElement.setIdProvider(provider);
		return provider;
	}

	public static void openFile(IFile file, boolean activate, Display display) {
		openFile(file, activate, false, display);
	}

	/** Opens the file in its default editor, in the UI thread; forceDefault skips editor memory. */
	public static void openFile(final IFile file, final boolean activate, final boolean forceDefault,
			Display display) {
		display.asyncExec(new Runnable() {
			public void run() {
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				if (window == null || window.getActivePage() == null) {
					return;
				}
				try {
					if (forceDefault) {
						IDE.openEditor(window.getActivePage(), file,
								IDE.getDefaultEditor(file) != null ? IDE.getDefaultEditor(file).getId()
										: IDE.getEditorDescriptor(file, true, true).getId(),
								activate);
					} else {
						IDE.openEditor(window.getActivePage(), file, activate);
					}
				} catch (PartInitException e) {
					getDefault().getLog().log(e.getStatus());
				}
			}
		});
	}

	public static MFMultiEditor getActiveMultiEditor() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return null;
		}
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window == null ? null : window.getActivePage();
		IEditorPart editor = page == null ? null : page.getActiveEditor();
		return editor instanceof MFMultiEditor ? (MFMultiEditor) editor : null;
	}

	public static MFGraphEditor getActiveGraphEditor() {
		MFMultiEditor multiEditor = getActiveMultiEditor();
		return multiEditor == null ? null : multiEditor.getActiveGraphEditor();
	}

	public static String getPerspectiveId() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return null;
		}
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window == null ? null : window.getActivePage();
		IPerspectiveDescriptor perspective = page == null ? null : page.getPerspective();
		return perspective == null ? null : perspective.getId();
	}

	/** An image of the Eclipse IDE bundle, by its path under icons/full. */
	public static ImageDescriptor getEclipseIDEImageDescriptor(String path) {
		return imageDescriptorFromPlugin("org.eclipse.ui.ide", "icons/full/" + path);
	}

	/** Waits until the running and scheduled builds are over. */
	public static void waitForBuilds(IProgressMonitor monitor) {
		try {
			Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, monitor);
			Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_BUILD, monitor);
		} catch (OperationCanceledException e) {
			// cancelled by the user: go on
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void showGenerationTimeMessage(long millis) {
		showTimeMessage("Generation", millis);
	}

	/** Logs how long an operation took. */
	public static void showTimeMessage(String operation, long millis) {
		String message = String.format("%s completed in %d.%03d s", operation, millis / 1000, millis % 1000);
		if (getDefault() != null) {
			getDefault().getLog().log(new org.eclipse.core.runtime.Status(org.eclipse.core.runtime.IStatus.INFO,
					PLUGIN_ID, message));
		} else {
			System.out.println(message);
		}
	}

}
