/*
 * Creates a new workspace project of a given nature and registers it in the model of its owner
 * enterprise project. create checks its arguments and wraps them in an Input whose computeParams
 * supplies template parameters. execute validates the name and calls computeAndSaveProjectId,
 * which picks a physical id and saves a SubProject entry in the owner's Model.wr. It then calls
 * createNewProject, which runs createProject inside a workspace-modify operation. createProject
 * creates and opens the project, renders a Groovy template into its Model.wr and saves that model.
 * Errors raised inside the operation are shown in dialogs and turn into a null result from
 * execute.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectBuilders;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.IMFSaveProcessor;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ModelAccessException;
import com.cyderex.commons.mf.model.IModelPersister;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.WorkspaceModifyOperationExecutor;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.editors.AlphaConnectionFilterMarkerManager;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerHelper;
import com.cyderex.commons.mf.ui.wizards.AbstractNewProjectWizard;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyRegistry;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.EnterpriseIdProviderSupport;
import com.cyderex.ide.core.enterprise.IEPSubProject;
import com.cyderex.ide.core.enterprise.IEnterpriseProject;
import com.cyderex.ide.model.ISubProject;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.WebMLModelConverter;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.enterprise.EnterpriseUI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceStatus;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Additional tasks required to create a new enterprise subprojects and commit the added project to the enterprise project.
 *
 */
public final class EnterpriseSubProjectCreator {

	/**
	 * All members are static; the private constructor keeps the class from being instantiated.
	 */
	private EnterpriseSubProjectCreator() {
	}

	/**
	 * Creates a new project with the given nature, owned by the given
	 * enterprise project (none for an enterprise project itself).
	 * 
	 * @param ownerEnterpriseProject
	 *            the owner enterprise project, or <code>null</code> when
	 *            creating an enterprise project
	 * @param natureId
	 *            the nature of the new project
	 * @param newProjectName
	 *            the name of the new project
	 * @param runnableContext
	 *            the context used to run the creation
	 * @return the physical project id, or <code>null</code> if the project
	 *         was not created
	 */
	static final String create(IProject ownerEnterpriseProject,
			String natureId, String newProjectName,
			IRunnableContext runnableContext) throws MFException,
			CoreException, IOException {
		// The workspace root returns a handle even for a project that does not exist yet, so the
		// name is checked first.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(newProjectName));

		IProject newProjectHandle = Workspaces.getRoot().getProject(
				newProjectName);
		Preconditions.checkNotNull(newProjectHandle);
		
		Preconditions.checkArgument(!Strings.isNullOrEmpty(natureId));
		// Enterprise projects have no owner, and every other nature needs one; without an owner
		// computeAndSaveProjectId returns null and execute fails its checkState.
		if("com.cyderex.ide.EnterpriseNature".equals(natureId)){
			Preconditions.checkArgument(ownerEnterpriseProject == null);
		} else {
			Preconditions.checkNotNull(ownerEnterpriseProject);			
		}

		// The location is null, which the project description treats as the default location
		// inside the workspace.
		EnterpriseSubProjectCreator.Input input = new EnterpriseSubProjectCreator.Input(
				ownerEnterpriseProject, natureId, newProjectHandle, null) {
			@Override
			protected Map<String, Object> computeParams(String projectId) {
				Map<String, Object> params = Maps.newHashMap();

				// The template always receives an empty views list here, together with the locale
				// values.
				List<Map<String, String>> viewsInfo = Lists.newArrayList();

				params.put("viewsInfo", viewsInfo);
				params.put("locale", ProjectWizardHelper.getLocaleValues());

				return params;
			}
		};


		return execute(input, runnableContext);
	}

	/**
	 * The order matters: the physical id is computed and the owner's model is saved before the
	 * project itself is created, so the template can use the id.
	 */
	static final String execute(EnterpriseSubProjectCreator.Input input,
			IRunnableContext runnableContext) throws MFException, CoreException, IOException {
		Preconditions.checkNotNull(input);

		Preconditions.checkNotNull(input.newProjectHandle);
		String projectName = input.newProjectHandle.getName();
		// An existing project is rejected with IllegalArgumentException, carrying the project name
		// in the message.
		Preconditions.checkArgument(! input.newProjectHandle.exists(), "Project %s already exists", projectName);
		
		// checking project casing
		if (!AbstractNewProjectWizard
				.checkInsensitiveCaseProjectName(projectName)) {
			// Names that clash with an existing project only by letter case end here, before any
			// model is touched.
			throw new RuntimeException("Invalid project name " + projectName);
		}
		
		// compute physical project id
		String projectId = computeAndSaveProjectId(input.ownerEnterpriseProject,
				input.natureId, input.newProjectHandle, null);
		
		// A null id comes from computeAndSaveProjectId when the owner is missing or inaccessible,
		// the nature is empty or the handle is null.
		Preconditions.checkState(
			!Strings.isNullOrEmpty(projectId)
		);

		File templateFile = EnterpriseUI
				.getProjectCreatorTemplate(input.natureId);
		// Subclasses may return null; an empty map is used instead so the puts below still work.
		Map<String, Object> params = input.computeParams(projectId);
		if (params == null) {
			params = Maps.newHashMap();
		}

		// These keys are written after computeParams, so they replace any same-named values a
		// subclass supplied.
		params.put("projectId", projectId);
		String enterpriseProjectName = (input.ownerEnterpriseProject != null) ? input.ownerEnterpriseProject.getName() : null;
		// Enterprise projects get no enterpriseProject key; createProject then uses the new
		// project's own name instead.
		if(!Strings.isNullOrEmpty(enterpriseProjectName))  params.put("enterpriseProject", enterpriseProjectName);

		// On failure the SubProject entry saved in the owner's model by computeAndSaveProjectId
		// stays in place.
		if (!createNewProject(input.natureId, input.newProjectHandle,
				templateFile, params, input.location, runnableContext)) {
			return null;
		}
		
		return projectId;
	}
	
	
	/**
	 * Two modes: with oldProjectHandle null a new SubProject entry is added under a fresh id;
	 * otherwise the entry named after the old project is renamed and keeps its id. The owner's
	 * model is saved in both cases.
	 */
	public static String computeAndSaveProjectId(IProject ownerEnterpriseProject, String natureId, 
			IProject newProjectHandle, IProject oldProjectHandle) throws MFException, CoreException, IOException {
	
		
		// we know the physical names for few projects, yet...
		if("com.cyderex.ide.EnterpriseNature".equals(natureId) ){
			// Enterprise projects always get this fixed id, and no model is read or written.
			return "prj0";
		}

		// Any unmet condition here makes the method return null instead of throwing.
		if(ownerEnterpriseProject != null && ownerEnterpriseProject.isAccessible() && !Strings.isNullOrEmpty(natureId) && newProjectHandle != null){
			
			Set<String> prjIds = Sets.newHashSet();
			// The owner's subproject object is cast, so it must be an IEnterpriseProject.
			IEnterpriseProject enterpriseProject = (IEnterpriseProject) EnterpriseCore.getDefault().getEPSubProject(ownerEnterpriseProject);
			for (IProject prj : enterpriseProject.getProjects()) {
				IEPSubProject subProject = null;
				// For the project being renamed, its own physical id is not read from its
				// subproject; the used-id lookup by name below still runs for it.
				if(oldProjectHandle == null || ! oldProjectHandle.equals(prj))
					subProject = EnterpriseCore.getDefault().getEPSubProject(prj);
		
				String id = (subProject != null) ? subProject.getPhysicalProjectId() : null;
				if (!Strings.isNullOrEmpty(id))
					prjIds.add(id);
		
				// Ids recorded in the enterprise project by name are collected too, so the random
				// id chosen below avoids both sets.
				id = enterpriseProject.getUsedProjectId(prj.getName());
				if (!Strings.isNullOrEmpty(id))
					prjIds.add(id);
			}
		
			
			
			// The owner's Model.wr is read through the webml persister; the entries added or
			// renamed below are saved back to this file.
			IFile modelFile = ownerEnterpriseProject.getFile("Model.wr");
			IModelPersister persister = MFRegistry.getModelPersister("webml");
			IWebProject model = (IWebProject) persister.readModel(modelFile, null).rootElement;


			String projectId;
			try {
				try {
					// The id provider is set up before any edits and disposed in the finally
					// block, whether or not saving succeeds.
					MFUIPlugin.initIdProvider(model, ownerEnterpriseProject);
				} catch (Throwable t) {
					throw new RuntimeException("Cannot init id provider", t);
				}

				String projectName = newProjectHandle.getName();
				if(oldProjectHandle != null){
					String oldName = oldProjectHandle.getName();
					
					// Matching entries go into a hash set, which drops duplicates; the nature
					// check below chooses among them.
					Collection<IMFElement> subPrjs = Sets
							.newHashSet(model.selectElements("SubProject[string(@name) = $name]",
									ImmutableMap.of("name", oldName)));

					IMFElement foundSubProject = null;
					for (Iterator<IMFElement> it = subPrjs.iterator(); it
							.hasNext();) {
						IMFElement sp = it.next();
						// An entry with the same nature is preferred; otherwise any entry of the
						// set is used. With no entry at all, next() throws NoSuchElementException.
						if (sp.valueOf("@natureId").equals(natureId)) {
							foundSubProject = sp;
							break;
						}
					}
					if (foundSubProject == null)
						foundSubProject = subPrjs.iterator().next();
					Preconditions.checkNotNull(foundSubProject);

					// The id is taken from the existing entry, so a renamed project keeps its
					// physical id.
					projectId = foundSubProject.valueOf("@projectId");

					try {
						((MFElement) foundSubProject).setAttribute("name",
								projectName);
					} catch (ModelAccessException ex) {
						// Not possible
					}
					// setAttribute errors are swallowed, so this confirms the rename actually took
					// effect.
					Preconditions
							.checkState(foundSubProject.valueOf("@name").equals(
									projectName));
					try {
						((MFElement) foundSubProject).setAttribute("natureId",
								natureId);
					} catch (ModelAccessException ex) {
						// Not possible
					}

					// drop any other subproject registered with the old name
					for (Iterator<IMFElement> it = subPrjs.iterator(); it
							.hasNext();) {
						IMFElement sp = it.next();
						if (foundSubProject == sp) {
							continue;
						}
						try {
							((MFElement) model).removeChild(sp);
						} catch (ModelAccessException ex) {
						}
						// Confirms each extra entry is detached, leaving one SubProject with the
						// old name, now renamed.
						Preconditions.checkState(sp.getParentElement() == null);
					}
				} else {
					// Data model projects get a fixed id; every other nature gets a random id
					// outside the ids collected above.
					if("com.cyderex.ide.DataModelNature".equals(natureId)){
						projectId = "prj1";
					} else {
						projectId = EnterpriseIdProviderSupport
								.generateRandomProjectId(null, prjIds);
					}
					

					IMFElement newSubProject = MFRegistry.getModelFactory(
							"webml").createElement(ISubProject.class);
					try {
						((MFElement) newSubProject).setAttribute("projectId",
								projectId);
					} catch (ModelAccessException ex) {
						// Not possible
					}
					try {
						((MFElement) newSubProject).setAttribute("name",
								projectName);
					} catch (ModelAccessException ex) {
						// Not possible
					}
					try {
						((MFElement) newSubProject).setAttribute("natureId",
								natureId);
					} catch (ModelAccessException ex) {
						// Not possible
					}
					// The first web model project is marked default when no entry has
					// default='true'.
					if("com.cyderex.ide.WebModelNature".equals(natureId)){
						IMFElement defaultSubProject = model.selectSingleElement("SubProject[string(@default) = 'true']");
						if(defaultSubProject == null){
							try {
								((MFElement) newSubProject).setAttribute("default",
										"true");
							} catch (ModelAccessException ex) {
								// Not possible
							}
						}
					}
					try {
						((MFElement) model).addChild(newSubProject, null);
					} catch (ModelAccessException ex) {

					}
				}
				// Reached on both branches; the rename or the new entry is written to the owner's
				// Model.wr.
				saveProject(model, modelFile);

			} finally {
				try {
					// The model null check guards against a failed read; errors while disposing
					// are wrapped in RuntimeException.
					IMFIdProvider idProvider = model != null ? model
							.getIdProvider() : null;
					if (idProvider != null) {
						idProvider.dispose();
					}
				} catch (Throwable idProviderDisposeException) {
					throw new RuntimeException("Error disposing id provider",
							idProviderDisposeException);
				}
			}
		
			return projectId; 
		} else {
			return null;
		}
	}
	
	/**
	 * The save processor and persister are looked up by the model's id; a missing persister fails
	 * the assertion before anything is written.
	 */
	static final void saveProject(IMFRootElement rootElement, IFile file)
			throws IOException, CoreException {
	
		String modelId = rootElement.getModelId();
		IMFSaveProcessor saveProcessor = MFRegistry.getSaveProcessor(modelId);
		IModelPersister modelPersister = MFRegistry.getModelPersister(modelId);
		Assert.isNotNull(modelPersister, IModelPersister.class.getSimpleName()
				+ " not found for model " + modelId);
		MFUIPlugin.saveProject(rootElement, saveProcessor, modelPersister,
				file, null, false);
	}

	/**
	 * Returns true when the operation finished without error. Errors are shown to the user here,
	 * not rethrown.
	 */
	private static boolean createNewProject(final String natureId,
			final IProject newProjectHandle, final File templateFile,
			final Map<String, Object> params, final URI location,
			IRunnableContext runnableContext) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		final IProjectDescription description = workspace
				.newProjectDescription(newProjectHandle.getName());
		description.setLocationURI(location);

		// The description carries just this one nature; builders are added only for the
		// enterprise, web model and module natures, so other natures such as the data model get
		// none.
		description.setNatureIds(new String[] { natureId });

		if("com.cyderex.ide.EnterpriseNature".equals(natureId)){
			ProjectBuilders.addBuilder(description,
					"com.cyderex.ide.core.enterpriseprojectbuilder");			
		}
		if("com.cyderex.ide.WebModelNature".equals(natureId)){
			ProjectBuilders.addBuilder(description,
					"com.cyderex.ide.core.webmodelprojectbuilder");			
		}
		if("com.cyderex.ide.ModuleNature".equals(natureId)){
			ProjectBuilders.addBuilder(description,
					"com.cyderex.ide.core.moduleprojectbuilder");			
		}

		// A one-element array lets the anonymous executor record failure in a variable the
		// enclosing method can read afterwards.
		final boolean[] failed = { false };
		new WorkspaceModifyOperationExecutor(runnableContext) {
			@Override
			protected void execute(IProgressMonitor monitor) throws Throwable {
				createProject(description, newProjectHandle, templateFile,
						params, monitor);
			}

			@Override
			protected void handleException(Throwable t) {
				// Any throwable marks failure; case-variant clashes get a specific message, other
				// CoreExceptions an exception dialog, and the rest are logged and shown with their
				// message.
				failed[0] = true;
				Shell shell = Displays.getDisplay().getActiveShell();
				if (t instanceof CoreException) {
					if (((CoreException) t).getStatus().getCode() == IResourceStatus.CASE_VARIANT_EXISTS) {
						MessageDialog
								.openError(
										shell,
										"Creation Problems",
										NLS.bind(
												"The underlying file system is case insensitive. There is an existing project which conflicts with ''{0}''.",
												newProjectHandle.getName()));
					} else {
						ExceptionDialog.openException(Workbenches.getActiveShell(),
								"Creation Problems",
								"Unable to create a new web project", t);
					}
				} else {
					Logs.logError(t, WRUIPlugin.getDefault().getBundle());
					MessageDialog.openError(shell, "Creation Problems",
							NLS.bind("Internal error: {0}", t.getMessage()));
				}
			}

		}.execute();

		return !failed[0];
	}

	/**
	 * Evaluates the Groovy template with the parameters, then tries to parse the text as XML,
	 * update its control code, add an attribute to the root and serialize it again. If any step
	 * after evaluation fails, the raw template output is returned; a TransformException from
	 * evaluation propagates.
	 */
	static String createContent(File templateFile, Map<String, Object> params) throws TransformException{
		String templateResult = null;
		StringWriter writer = new StringWriter();
		GroovyRegistry registry = new GroovyRegistry();
		GroovyTemplate template = registry.getGroovyTemplate(templateFile, null,
				GroovyHelper.CLASS_LOADER);
		template.evaluate(params, writer);
		templateResult = writer.toString();
		try {
			SAXReader reader = new SAXReader();
			// The reader is told not to resolve external general or parameter entities from the
			// generated text.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = reader.read(IOUtils
					.toInputStream(templateResult));
			WebMLModelConverter.updateControlCode(doc);

			doc.getRootElement().addAttribute("sample2", "true");

			templateResult = WebProjectWizard.serializeXML(doc);
		} catch (Throwable t) {
			// keep the unconverted template result
		}
		
		return templateResult;
	}
	
	/**
	 * Uses 3000 work units, 1000 each for creating, opening and writing Model.wr.
	 */
	private static void createProject(IProjectDescription description,
			final IProject projectHandle, File templateFile,
			Map<String, Object> params, IProgressMonitor monitor)
			throws CoreException, OperationCanceledException {
		try {
			monitor.beginTask("", 3000);
			projectHandle.create(description, new SubProgressMonitor(monitor,
					1000));
			// Cancellation is checked only here; a project already created stays in the workspace.
			if (monitor.isCanceled())
				throw new OperationCanceledException();
			// refreshed in this operation: a background refresh job, working meanwhile, would announce this
			// operation's changes late from its own thread, and EnterpriseCore would then drop the enterprise
			// project that the caller's next creation is reading
			projectHandle.open(new SubProgressMonitor(monitor, 1000));

			// Rendered after the project is open, since the model file is created inside it.
			String templateResult = createContent(templateFile, params);
			IFile modelFile = projectHandle.getFile("Model.wr");
			InputStream inStream = null;
			try {
				inStream = IOUtils.toInputStream(templateResult);
				modelFile.create(inStream, true, new SubProgressMonitor(
						monitor, 1000));
			} finally {
				IOUtils.closeQuietly(inStream);
			}

			// Markers with two zero-valued entries are saved on the new model file.
			List<String> messages = new ArrayList<String>();
			messages.add("DATAMODEL=0");
			messages.add("WEBVIEW=0");
			AlphaConnectionFilterMarkerManager
					.saveMarker(modelFile, messages);

			IMFRootElement model = null;
			try {
				// Any model already registered for this file is unregistered first, so createModel
				// loads the file just written.
				model = MFPlugin.getDefault().getModel(modelFile);
				if (model != null) {
					MFUIPlugin.getDefault().unregister(model);
				}
				model = MFUIPlugin.getDefault().createModel(modelFile, "webml",
						true, null);

				Preconditions.checkNotNull(model);
				
				String enterpriseProjectName;
				if(ProjectNatures.hasNature(projectHandle, "com.cyderex.ide.EnterpriseNature")){
					enterpriseProjectName = projectHandle.getName();
				} else {
					enterpriseProjectName = (String) params.get("enterpriseProject");
				}
				// The model records its enterprise project name; for an enterprise project that is
				// its own name.
				Preconditions.checkState(!Strings.isNullOrEmpty(enterpriseProjectName));
				
				((MFElement) model).setAttribute("currentEnterpriseProjectName", enterpriseProjectName);
					
				MFUIPlugin.saveProject(model, modelFile, null);
			} catch (Throwable t) {
				// Errors in this block are only logged, so the project still counts as created.
				Logs.logError(t, "Cannot save project " + projectHandle, WRUIPlugin
						.getDefault().getBundle());
			} finally {
				// Unregistering the model leaves no copy in memory; the check below fails with
				// IllegalStateException if one remains.
				if (model != null) {
					MFUIPlugin.getDefault().unregister(model);
				}
				Preconditions.checkState(MFPlugin.getDefault().getModel(
						modelFile) == null, "Model already in memory %s",
						modelFile);
			}
			
			

			// The explorer refresh is posted to the UI thread, since this operation may run on
			// another thread.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					MFExplorerHelper.refresh(new IResource[] {
							Workspaces.getRoot(), projectHandle }, true,
							MFExplorerHelper.findMFExplorerIds());
				}
			});

		} catch (TransformException e1) {
			// Wrapping in CoreException lets handleException show the exception dialog for
			// template errors.
			throw new CoreException(Statuses.getErrorStatus(e1,
					"Could not execute " + templateFile, WRUIPlugin.getDefault()
							.getBundle()));
		} finally {
			// Always ends the task, including after cancellation or errors.
			monitor.done();
		}
	}


	/**
	 * Holds the creation arguments; execute calls computeParams once the physical id is known.
	 */
	abstract static class Input {
		private final IProject ownerEnterpriseProject;
		private final String natureId;
		private final IProject newProjectHandle;
		private final URI location;

		protected Input(IProject ownerEnterpriseProject, String natureId,
				IProject newProjectHandle, URI location) {
			this.ownerEnterpriseProject = ownerEnterpriseProject;
			this.natureId = natureId;
			this.newProjectHandle = newProjectHandle;
			this.location = location;
		}

		/**
		 * May return null; execute then uses an empty map.
		 */
		protected abstract Map<String, Object> computeParams(String projectId);
	}

}
