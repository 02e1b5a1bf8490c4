/*
 * Runs code generation for the WebML model of the selected element, either over the configured
 * phases or as a save, generate and run sequence. calculateEnabled stores the project of the
 * selected element's model file in the project field, and run later reads it for the precondition
 * check and for DeployHelper.generate. Both run and execute check deploy preconditions
 * synchronously on the display thread, and only when that check passes do they start the long work
 * under a progress UI. execute first saves the project's dirty editors. When generation fails, it
 * builds an XML error description and shows it in the generation errors view, falling back to an
 * exception dialog.
 */
package com.cyderex.ide.deploy.ui.generator.actions;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.editors.Editors;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.mobile.MissingDataServiceElementException;
import com.cyderex.ide.deploy.core.DeployHelper;
import com.cyderex.ide.deploy.core.DeployPreChecker;
import com.cyderex.ide.deploy.core.GenerationPhase;
import com.cyderex.ide.deploy.ui.DeployUI;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.IWRUIConstants;
import com.cyderex.ide.ui.views.GenerationError;
import com.cyderex.ide.ui.views.GenerationErrorsView;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Subclasses call setPhases before run is invoked, and the cached project is only meaningful after
 * calculateEnabled has returned true for the current selection.
 */
abstract class AbstractGenerationAction extends PluginSelectionAction {

	/**
	 * Passed unchanged to DeployHelper.generate; null until setPhases is called.
	 */
	private List<GenerationPhase> phases;
	/**
	 * Written only by calculateEnabled and reset to null whenever the action turns disabled, so
	 * run works with the project of the selection last evaluated.
	 */
	private IProject project;

	protected void setPhases(List<GenerationPhase> phases) {
		this.phases = phases;
	}

	public String getModelId() {
		return "webml";
	}

	@Override
	protected final boolean calculateEnabled() {
		// Cleared first so a project from an earlier selection never survives a failed check
		// below.
		project = null;

		// Enabled only if the selection is a WebML element whose project is accessible and supported
		List<IMFElement> elements = SelectionHelper.getModelElements(getSelection(), true);
		// Only the first selected element decides enablement; a null or empty list yields null,
		// which fails the instanceof test.
		IMFElement aElement = (elements != null && !elements.isEmpty()) ? elements.iterator().next() : null;
		if (!(aElement instanceof IWebMLElement)) {
			return false;
		}

		IFile modelFile = MFPlugin.getDefault().getFile(aElement.getRootElement());
		project = (modelFile != null) ? modelFile.getProject() : null;
		if (project == null || !project.isAccessible() || !supportProject(project)) {
			// Reset so that a rejected project is not picked up later by run.
			project = null;
			return false;
		}

		return true;
	}

	/** Template method */
	protected boolean supportProject(IProject project) {
		// By default a project carrying any of the three natures checked here is rejected and
		// every other project is accepted; subclasses override this to apply their own rule.
		if (ProjectNatures.hasNature(project, "com.cyderex.ide.WebNature")) {
			return false;
		}
		if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
			return false;
		}
		if (ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature")) {
			return false;
		}
		return true;
	}

	public void run() {

		// One-element array lets the anonymous Runnable report back; it stays false when the
		// selection is empty, its root is not an IWebProject, or the check throws.
		final boolean[] goOn = new boolean[1];
		// syncExec blocks until the check has run on the UI thread, so goOn is settled when read
		// below.
		Displays.getDisplay().syncExec(new Runnable() {

			public void run() {
				try {
					List<IMFElement> selectedElements = SelectionHelper.getModelElements(getSelection(), true);

					if (!selectedElements.isEmpty() && selectedElements.get(0).getRootElement() instanceof IWebProject) {
						IWebProject webProject = (IWebProject) selectedElements.get(0).getRootElement();
						goOn[0] = DeployPreChecker.checkDeployPreconditions(project, webProject, false);
					}
				} catch (Exception e) {
					Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault().getBundle());
				}

			}
		});

		if (!goOn[0]) {
			return;
		}

		// The selection is read again when the operation executes; exceptions are logged rather
		// than rethrown, so the dialog closes normally on failure.
		final IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				try {
					List<IMFElement> selectedElements = SelectionHelper.getModelElements(getSelection(), true);

					if (!selectedElements.isEmpty() && selectedElements.get(0).getRootElement() instanceof IWebProject) {
						IWebProject webProject = (IWebProject) selectedElements.get(0).getRootElement();
						// All selected elements are copied into a raw HashSet, and only the first
						// one's root supplies the web project.
						DeployHelper.generate(project, webProject, new HashSet(selectedElements), phases, monitor);
					}
				} catch (Exception e) {
					Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault().getBundle());
				}
			}
		};
		// asyncExec returns at once; the dialog then runs op in a forked thread (first true) and
		// allows cancelling (second true).
		Displays.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				try {
					new ProgressMonitorDialog(Workbenches.getActiveShell()).run(true, true, op);
				} catch (Exception e) {
					Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault().getBundle());
				}
			}
		});
	}

	/**
	 * Yields the web project to generate, or null when the model file is null or inaccessible, the
	 * user cancels saving, the root is not an IWebProject, or any exception is thrown and logged.
	 */
	static IWebProject retrieveModelAndSaveAllEditors(IMFRootElement rootElement) {
		try {
			IFile modelFile = MFPlugin.getDefault().getFile(rootElement);
			if (modelFile == null || !modelFile.isAccessible()) {
				return null;
			}
			// For a BPMProject root, the project's Model.wr replaces the model file, and the WebML
			// model is loaded from it after saving.
			final boolean isBPMDiagram = "BPMProject".equals(rootElement.getQualifiedName());
			if (isBPMDiagram) {
				modelFile = modelFile.getProject().getFile("Model.wr");
			}

			IProject project = modelFile.getProject();
			Set<IFile> files = Sets.newHashSet();
			// For mobile projects, the Model.wr of the first referenced project with the data
			// service nature is also saved; break stops after that first match.
			if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
				IProject[] referencedProjects = MFPlugin.getCurrentReferencedProjects(rootElement);
				if (referencedProjects != null) {
					for (IProject prj : referencedProjects) {
						if (ProjectNatures.hasNature(prj, "com.cyderex.ide.DataServiceNature")) {
							files.add(prj.getFile("Model.wr"));
							break;
						}
					}
				}
			}

			// Collects dirty file-based editors whose file lies in the same project as the model
			// file.
			for (IEditorReference eRef : Editors.getEditors()) {
				if (!eRef.isDirty()) {
					continue;
				}
				IEditorInput editorInput = eRef.getEditorInput();
				if (!(editorInput instanceof IFileEditorInput)) {
					continue;
				}
				IFile f = ((IFileEditorInput) editorInput).getFile();
				if (project.equals(f.getProject())) {
					files.add(f);
				}
			}
			files.remove(modelFile);
			// With confirm true, IDE.saveAllEditors prompts the user and returns false if saving
			// is cancelled, which aborts the flow with null.
			if (!files.isEmpty() && !IDE.saveAllEditors(files.toArray(new IResource[0]), true)) {
				return null;
			}
			if (isBPMDiagram) {
				// The root element now becomes the WebML model of Model.wr rather than the BPM
				// diagram.
				rootElement = MFPlugin.getModelOrCreate(modelFile, "webml");
			}
			return (rootElement instanceof IWebProject) ? (IWebProject) rootElement : null;
		} catch (Exception e) {
			Logs.logError(e, "Unable to save dirty editors", DeployUI.getDefault().getBundle());
			return null;
		}
	}

	/**
	 * Generate-and-run entry point: it saves editors, checks preconditions on the UI thread, runs
	 * DeployHelper.generateAndRun under a busy cursor and reports any failure.
	 */
	static void execute(IMFRootElement rootElement) {
		final IWebProject webProject = retrieveModelAndSaveAllEditors(rootElement);
		if (webProject == null) {
			return;
		}
		// Uses the original root's file again; for a BPM root this is the diagram file, which lies
		// in the same project as Model.wr.
		final IProject project = MFPlugin.getDefault().getFile(rootElement).getProject();

		final boolean[] goOn = new boolean[1];
		Displays.getDisplay().syncExec(new Runnable() {

			public void run() {
				try {
					goOn[0] = DeployPreChecker.checkDeployPreconditions(project, webProject, false);
				} catch (Exception e) {
					Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault().getBundle());
				}

			}
		});

		if (!goOn[0]) {
			return;
		}

		final IRunnableWithProgress op = new IRunnableWithProgress() {

			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				try {
					DeployHelper.generateAndRun(project, webProject, monitor);
				} catch (Exception e) {
					// Wrapping lets busyCursorWhile rethrow the failure into the catch below
					// instead of swallowing it.
					throw new InvocationTargetException(e);
				}
			}

		};
		try {
			PlatformUI.getWorkbench().getProgressService().busyCursorWhile(op);
		} catch (Exception e) {
			Logs.logError(e, DeployUI.getDefault().getBundle());
			// Analyze cause and navigate to the right element
			Throwable cause = Throwables.getRootCause(e);
			try {
				// Builds Generation/Exception with Title, Reason and Cause children; target is the
				// missing element's elementId for MissingDataServiceElementException and "Project"
				// otherwise.
				Element generationErrors = DocumentHelper.createElement("Generation");
				Element exceptionElement = generationErrors.addElement("Exception");

				exceptionElement.addElement("Title").setText("Error executing Generate and Run");
				exceptionElement.addElement("Reason").setText(cause.getLocalizedMessage());
				exceptionElement.addElement("Cause").setText(Throwables.getStackTraceAsString(cause));
				if (cause instanceof MissingDataServiceElementException) {
					exceptionElement.addAttribute("target", ((MissingDataServiceElementException) cause).elementId);
				} else {
					exceptionElement.addAttribute("target", "Project");
				}

				// The XML is converted into error entries for this project, and the view is made
				// visible before they are added.
				List<GenerationError> errors = GenerationError.readErrors(project, webProject, generationErrors);
				GenerationErrorsView view = (GenerationErrorsView) Workbenches.getActivePage()
						.showView(IWRUIConstants.ID_GENERATION_ERRORS_VIEW, null, IWorkbenchPage.VIEW_VISIBLE);
				view.addGenerationErrors(project, errors);
			} catch (Exception e2) {
				Logs.logError(e2, DeployUI.getDefault().getBundle());
				// If building or showing the errors fails, the root cause is still shown in a
				// dialog.
				ExceptionDialog.openException(Workbenches.getActiveShell(), "Error", cause.getLocalizedMessage(), cause);
			}
		}
	}

}
