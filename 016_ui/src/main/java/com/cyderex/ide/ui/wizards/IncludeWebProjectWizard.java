/*
 * Wizard that adds an existing web project to an enterprise project by recording the included
 * project's id in the enterprise project. init resolves the owning enterprise project and its
 * enterprise sub-project from the workbench selection; the single page lists only projects that
 * can still be included and stores the choice. On finish, the wizard first saves dirty model
 * editors on the enterprise project, then records the project id inside a workspace operation, and
 * finally reopens the enterprise project's editors from disk. Any failure along that path is shown
 * in an exception dialog and keeps the wizard open.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.base.Preconditions;
import com.cyderex.commons.base.Objects2;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.editors.Editors;
import com.cyderex.commons.mf.ui.actions.WorkspaceModifyOperationExecutor;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.wizards.MFWizard;
import com.cyderex.commons.startup.commons.wizards.ISelectionableWizard;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IEnterpriseProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;

import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;

public final class IncludeWebProjectWizard extends MFWizard implements INewWizard, ISelectionableWizard {

	/**
	 * Owning enterprise project resolved from the selection; null when the selection has none,
	 * which makes performFinish fail its precondition.
	 */
	private IProject fEnterpriseProject;
	/**
	 * Null whenever fEnterpriseProject is null, and then the page offers no project at all.
	 */
	private IEnterpriseProject fEnterpriseWebProject;
	private AbstractProjectWizardPage page;
	private Map<String, Object> wizardContext;
	/**
	 * Set only by the page's selection callback; the page is complete only while it is non-null.
	 */
	private IProject fSelectedProject;

	public IncludeWebProjectWizard() {
	}

	/**
	 * Sets the wizard runtime and window properties
	 */
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setNeedsProgressMonitor(true);
		setWindowTitle("Include Web Project");
		setDefaultPageImageDescriptor(WebMLImages.ADD_WEB_PROJECT_WIZBAN.getDescriptor());

		// Also reached from setWizardContext with a synthetic selection holding the main
		// enterprise project.
		fEnterpriseProject = AbstractEnterpriseSubProjectWizard.retrieveOwnerEnterpriseProjectFromSelection(selection);
		fEnterpriseWebProject = (IEnterpriseProject) (fEnterpriseProject != null
				? EnterpriseCore.getDefault().getEPSubProject(fEnterpriseProject)
				: null);
	}

	/**
	 * Creates and adds the wizard pages
	 */
	public void addPages() {
		page = new AbstractProjectWizardPage("Web Project", "Choose a Web Project to include.", "Select project:") {

			@Override
			boolean isAvailable(IProject prj) {
				// A project is offered only if it exists and is open, is not already part of the
				// enterprise project, and carries the web project nature.
				if (prj == null || !prj.isAccessible() || fEnterpriseWebProject == null) {
					return false;
				}

				if (fEnterpriseWebProject.getProjects().contains(prj)) {
					return false;
				}

				return ProjectNatures.hasNature(prj, "com.cyderex.ide.wrprojectnature");
			}

			@Override
			protected void notifySelecteProjectChanged(IProject selectedProject) {
				fSelectedProject = selectedProject;
				setPageComplete(fSelectedProject != null);
			}

		};
		addPage(page);
	}

	/**
	 * Saving comes first because the last step reopens every editor on the enterprise project
	 * while discarding changes, so unsaved edits would otherwise be lost.
	 */
	@Override
	public final boolean performFinish() {
		try {
			// A missing enterprise project throws NullPointerException here, which the catch below
			// turns into an error dialog.
			Preconditions.checkNotNull(fEnterpriseProject);

			String ownerEnterpriseProjectName = fEnterpriseProject.getName();
			for (IEditorReference editorRef : Editors.getEditors()) {
				// Passing false does not restore editors that have not been opened yet, so such
				// editors yield null and are skipped by the instanceof test.
				final IEditorPart part = editorRef.getEditor(false);
				if (!(part instanceof MFMultiEditor)) {
					continue;
				}

				MFMultiEditor editor = (MFMultiEditor) part;
				IEditorInput input = editor.getEditorInput();
				if (!(input instanceof IFileEditorInput)) {
					continue;
				}

				IFileEditorInput fileEditorInput = (IFileEditorInput) input;
				IFile file = fileEditorInput.getFile();
				// Only dirty editors on a file inside the owning enterprise project are
				// considered; every other editor is left untouched.
				if (!ownerEnterpriseProjectName.equals(file.getProject().getName()) || !editor.isDirty()) {
					continue;
				}

				// Asks once for each dirty editor; declining any prompt cancels the whole finish
				// and keeps the wizard open, and editors already saved stay saved.
				if (!MessageDialog.openConfirm(getShell(), "Save Enterprise Project",
						"Enterprise Project '" + ownerEnterpriseProjectName + "' has been modified. Save changes?")) {
					return false;
				}

				BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
					@Override
					public void run() {
						try {
							editor.doSave(new NullProgressMonitor());
						} catch (Throwable exception) {
							Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
							// Rethrown so that the outer catch reports the save failure and the
							// project id is not recorded.
							throw new RuntimeException(exception.getLocalizedMessage(), exception);
						}
					}
				});
			}

			// compute and save the id of the included project
			(new WorkspaceModifyOperationExecutor() {

				@Override
				protected void execute(IProgressMonitor monitor) throws Throwable {
					EnterpriseSubProjectCreator.computeAndSaveProjectId(fEnterpriseProject,
							"com.cyderex.ide.wrprojectnature", fSelectedProject, null);
				}

				@Override
				protected void handleException(Throwable exception) {
					// Turns the failure into an unchecked exception so that it reaches the outer
					// catch and its dialog.
					throw new RuntimeException(
							"Cannot include project " + fSelectedProject + " into " + fEnterpriseWebProject,
							exception);
				}

			}).execute();

			// Opens the enterprise model file, then reloads each open editor on that project from
			// disk so that it shows the newly recorded id.
			IDE.openEditor(Workbenches.getActivePage(), fEnterpriseProject.getFile("Model.wr"));
			for (IEditorReference editor : Editors.getEditors()) {
				// Editors whose input is not file based give null here and are skipped.
				IFileEditorInput editorInput = Objects2.as(editor.getEditorInput(),
						IFileEditorInput.class);
				if (editorInput == null) {
					continue;
				}
				IProject project = editorInput.getFile().getProject();
				if (fEnterpriseProject.equals(project)) {
					Editors.reopenDiscardingChanges(editor, new FileEditorInput(editorInput.getFile()));
				}
			}

			return true;
		} catch (Exception e1) {
			ExceptionDialog.openException(getShell(), "Unexpected error including web project",
					e1.getLocalizedMessage(), e1);
			return false;
		}
	}

	/**
	 * @param wizardContext the wizardContext to set
	 */
	@Override
	public final void setWizardContext(Map<String, Object> wizardContext) {
		// Only the first context assignment triggers init; later calls just replace the map.
		boolean initList = (this.wizardContext == null);
		this.wizardContext = wizardContext;
		if (initList) {
			// When the context names a main enterprise project, init runs as if that project had
			// been selected in the workbench.
			IProject mainEP = (IProject) getWizardContext().get("MAIN_EP");
			if (mainEP != null) {
				init(Workbenches.getActiveWindow().getWorkbench(), new StructuredSelection(mainEP));
			}
		}
	}

	/**
	 * @return the wizardContext
	 */
	public final Map<String, Object> getWizardContext() {
		return wizardContext;
	}

}
