/*
 * Creates a new web project from a single page that holds the project name and location, with a
 * pattern-selection part embedded in that page's control. performFinish checks the project name,
 * runs createProject inside a WorkspaceModifyOperation on the wizard container, and on success
 * opens the generated Model.wr and refreshes the model explorer views. createProject builds a
 * project description with the web nature and builder, then creates and opens the project. It
 * renders the bundled Groovy template into model XML, rewrites it through
 * updateControlCodeAndSampleFlag and stores it as Model.wr. Checked patterns are then applied to
 * the stored model, and a marker is saved on the file through AlphaConnectionFilterMarkerManager.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.resources.ProjectBuilders;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.model.IModelPersister;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.editors.AlphaConnectionFilterMarkerManager;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerHelper;
import com.cyderex.commons.mf.ui.patterns.IModelPatternCreator;
import com.cyderex.commons.mf.ui.patterns.PatternsSelectionPart;
import com.cyderex.commons.mf.ui.wizards.AbstractNewProjectWizard;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyRegistry;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.model.WebMLModelConverter;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceStatus;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

public class WebProjectWizard extends Wizard implements INewWizard {

	private static final String TEMPLATE_FILE = "Projects/Web.template";

	private static final String NATURE_LABEL = CydeRexNatures
			.getProjectNatureLabel("com.cyderex.ide.WebNature");
	public static final String TITLE = "New " + NATURE_LABEL;

	private WizardNewProjectCreationPage mainPage;

	/**
	 * Set only after a creation that succeeds; createNewProject returns it unchanged on later
	 * calls.
	 */
	private IProject newProject;
	/**
	 * Set to true by the constructor, so performFinish opens Model.wr on success.
	 */
	private final boolean openEditor;
	private final PatternsSelectionPart fPatternsSelectionPart;

	/**
	 * Constructor for WebProjectWizard
	 */
	public WebProjectWizard() throws CoreException {
		super();
		openEditor = true;
		// Starts with an empty list of pattern creators and is keyed by this class's simple name.
		fPatternsSelectionPart = new PatternsSelectionPart(new ArrayList<IModelPatternCreator>(), getClass().getSimpleName());
	}

	@Override
	public void dispose() {
		super.dispose();
		// The part belongs to the wizard rather than to a page, so it is disposed here after the
		// pages.
		fPatternsSelectionPart.dispose();
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
		setNeedsProgressMonitor(true);
		setWindowTitle(TITLE);
		setDefaultPageImageDescriptor(WebMLImages.ADD_WEB_PROJECT_WIZBAN
				.getDescriptor());
		setDialogSettings(WRUIPlugin.getDefault().retrieveDialogSettings(getClass().getSimpleName()));
	}

	@Override
	public void addPages() {
		// Create new project page.
		mainPage = new WizardNewProjectCreationPage("NewProjectPage") {
			@Override
			protected void setControl(Control newControl) {
				super.setControl(newControl);
				fPatternsSelectionPart.createControl((Composite)newControl);
			}
		};
		mainPage.setTitle(NATURE_LABEL);
		mainPage.setDescription("Create a " + NATURE_LABEL
				+ " in the workspace.");
		addPage(mainPage);
	}

	@Override
	public boolean performFinish() {
		// Returning false keeps the wizard open when this name check fails.
		if (!AbstractNewProjectWizard.checkInsensitiveCaseProjectName(mainPage
				.getProjectName())) {
			return false;
		}

		createNewProject(fPatternsSelectionPart.getCheckedPatterns());
		// null means creation failed or was cancelled; any error has already been reported, and
		// the wizard stays open.
		if (newProject == null) {
			return false;
		}

		if (openEditor) {
			MFUIPlugin.openFile(newProject.getFile("Model.wr"), true,
					getContainer().getCurrentPage().getControl().getDisplay());
		}

		MFExplorerHelper.refresh(new IResource[] { Workspaces.getRoot(),
				newProject }, true, MFExplorerHelper.findMFExplorerIds());

		return true;
	}

	private IProject createNewProject(
			final IModelPatternCreator[] patterns) {
		// Guards against creating the project twice if Finish runs again after a success.
		if (newProject != null) {
			return newProject;
		}

		// get a project handle
		final IProject newProjectHandle = mainPage.getProjectHandle();

		// get the project location
		final URI location = !mainPage.useDefaults() ? mainPage.getLocationURI() : null;

		// create the new project operation
		WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
			protected void execute(IProgressMonitor monitor)
					throws CoreException {
				createProject(newProjectHandle, location, patterns, monitor);
			}
		};

		// run the new project creation operation
		try {
			// Forks the operation off the UI thread and lets the user cancel it;
			// WorkspaceModifyOperation runs the body as one batched workspace change.
			getContainer().run(true, true, op);
		} catch (InterruptedException e) {
			// Returning null leaves newProject unset, so performFinish returns false.
			return null;
		} catch (InvocationTargetException e) {

			// ie.- one of the steps resulted in a core exception
			Throwable t = e.getTargetException();
			if (t instanceof CoreException) {

				// A project whose name differs only in case already exists on a case-insensitive
				// file system.
				if (((CoreException) t).getStatus().getCode() == IResourceStatus.CASE_VARIANT_EXISTS) {
					MessageDialog
							.openError(
									getShell(),
									"Creation Problems",
									NLS.bind(
											"The underlying file system is case insensitive. There is an existing project which conflicts with ''{0}''.",
											newProjectHandle.getName()));
				} else {
					ExceptionDialog.openException(Workbenches.getActiveShell(),
							"Creation Problems", "Unable to create a new "
									+ NATURE_LABEL, t);
				}
			} else {

				// CoreExceptions are handled above, but unexpected runtime
				// exceptions and errors may still occur.
				Logs.logError(t, WRUIPlugin.getDefault().getBundle());
				MessageDialog.openError(getShell(), "Creation Problems",
						NLS.bind("Internal error: {0}", t.getMessage()));
			}
			return null;
		}
		// Recorded only after the operation completed without an exception.
		newProject = newProjectHandle;

		return newProject;
	}

	public static void createProject(final IProject newProjectHandle,
			URI location, final IModelPatternCreator[] patterns,
			IProgressMonitor monitor) throws CoreException,
			OperationCanceledException {
		// Passed to the template empty, so the template is evaluated without any variables.
		Map<String, Object> params = Maps.newHashMap();

		// create a project description
		IProjectDescription description = ResourcesPlugin.getWorkspace()
				.newProjectDescription(newProjectHandle.getName());

		description.setLocationURI(location);
		description.setNatureIds(new String[] {
				"com.cyderex.ide.WebNature" });
		ProjectBuilders.addBuilder(description,
				"com.cyderex.ide.core.webprojectbuilder");

		// create the project
		InputStream inStream = null;
		try {
			// 3000 units are split evenly: 1000 for creating the project, 1000 for opening it and
			// 1000 for writing Model.wr.
			monitor.beginTask("", 3000);

			newProjectHandle.create(description, new SubProgressMonitor(monitor,
					1000));

			// Checked once, between creation and opening; a cancel here goes to the handler below,
			// which removes the project.
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}

			newProjectHandle.open(IResource.BACKGROUND_REFRESH,
					new SubProgressMonitor(monitor, 1000));

			File templateFile = new File(FileLocator.toFileURL(Platform.getBundle("com.cyderex.ide.ui").getEntry(
					TEMPLATE_FILE)).getFile());
			GroovyRegistry registry = new GroovyRegistry();
			GroovyTemplate template = registry.getGroovyTemplate(templateFile, null, GroovyHelper.CLASS_LOADER);
			StringWriter writer = new StringWriter();
			template.evaluate(params, writer);
			
			// If the post-processing fails, the raw template output is written instead.
			String templateResult = updateControlCodeAndSampleFlag(writer.toString());

			inStream = IOUtils.toInputStream(templateResult);
			IFile file = newProjectHandle.getFile("Model.wr");
			file.create(inStream, true, new SubProgressMonitor(monitor, 1000));
			// Patterns work on the model as read back from Model.wr, and the result overwrites
			// that file. The id provider is disposed even if a pattern creator throws.
			if (patterns!=null && patterns.length > 0){
				IModelPersister modelPersister = MFRegistry.getModelPersister("webml");
				IMFRootElement rootElement = modelPersister.readModel(file, null).rootElement;
				IMFIdProvider idProvider = MFUIPlugin.initIdProvider(rootElement, newProjectHandle);
				try {
					for (IModelPatternCreator patternCreator : patterns) {
						patternCreator.create(rootElement);
					}
					modelPersister.writeModel(rootElement, file, false);
				} finally {
					idProvider.dispose();
				}
			}
			List<String> messages = new ArrayList<String>();
			messages.add("DATAMODEL=0");
			messages.add("WEBVIEW=0");
			// Saved for each new project, whether or not patterns were applied.
			AlphaConnectionFilterMarkerManager.saveMarker(file ,messages );
		} catch (OperationCanceledException e) {
			// A cancelled creation removes the project from the workspace; files on disk are kept.
			if (newProjectHandle.exists()) {
				newProjectHandle.delete(false, true, null);
			}
			throw e;
		} catch (Exception e) {
			throw new CoreException(Statuses.getErrorStatus(e,
					"Could not execute Projects/Web.template", WRUIPlugin
							.getDefault().getBundle()));
		} finally {
			// closeQuietly also accepts the null stream left when a failure comes before Model.wr
			// is written.
			IOUtils.closeQuietly(inStream);
			// Runs on every path, including cancel and failure.
			monitor.done();
		}
	}

	/**
	 * @return the newProject
	 */
	public IProject getNewProject() {
		return newProject;
	}

	/**
	 * Pretty-prints the node as indented UTF-8 XML and leaves text whitespace untrimmed. With a
	 * maximum allowed character of 127, any non-ASCII character is written as a numeric character
	 * reference, so é (code 233) becomes &#233;.
	 */
	static String serializeXML(Node node) throws IOException, DocumentException {
		StringWriter stringWriter = new StringWriter();
		OutputFormat outFormat = new OutputFormat();
		outFormat.setIndent(true);
		outFormat.setNewlines(true);
		outFormat.setTrimText(false);
		outFormat.setEncoding("UTF-8");
		outFormat.setNewLineAfterDeclaration(true);
		XMLWriter xmlWriter = new XMLWriter(stringWriter, outFormat);
		xmlWriter.setMaximumAllowedCharacter(127);
		xmlWriter.write(node);
		xmlWriter.flush();
		xmlWriter.close();
		return stringWriter.toString();
	}

	/**
	 * Parses the model XML, updates its control codes, sets sample2="true" on the root element and
	 * serializes it again. Any Throwable is logged and the input is returned unchanged, so a
	 * failure here does not stop project creation.
	 */
	static String updateControlCodeAndSampleFlag(String model) {
		try {
			Document doc = new SAXReader().read(IOUtils.toInputStream(model));
			WebMLModelConverter.updateControlCode(doc);
			doc.getRootElement().addAttribute("sample2", "true");
			return serializeXML(doc);
		} catch (Throwable e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
		}
		return model;
	}
}
