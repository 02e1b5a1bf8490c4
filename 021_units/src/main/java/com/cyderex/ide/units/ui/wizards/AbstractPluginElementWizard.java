/*
 * Template for new-element wizards. init stores the workbench selection, and addPages passes it
 * into the wizard context and adds the target project page before the subclass pages.
 * performFinish turns the chosen target project into a project type, asks the subclass for a maker
 * and a creation operation, runs it in the wizard container, then opens the maker's files. The
 * wizard context is built once in the constructor and shared by every page.
 */
package com.cyderex.ide.units.ui.wizards;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.startup.commons.wizards.AbstractSelectionWizard;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.UnitsPlugin;

import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ISetSelectionTarget;

abstract class AbstractPluginElementWizard<CTX extends PluginElementWizardContext<?>, MKR extends IPluginElementMaker<CTX>>
		extends AbstractSelectionWizard implements INewWizard {

	private final String fTitle;

	private TargetComponentsProjectWizardPage targetProjectPage;

	private final CTX fPluginElementWizardContext;

	private final ImageDescriptor fImageDescriptor;

	private IStructuredSelection fSelection;

	public AbstractPluginElementWizard(String title, ImageDescriptor imageDescriptor) {
		this.fTitle = title;
		this.fImageDescriptor = Preconditions.checkNotNull(imageDescriptor);
		// Called from the base constructor, so it runs before subclass field initialisers;
		// implementations must build the context without relying on their own fields.
		this.fPluginElementWizardContext = buildPluginElementWizardContext();
	}

	protected final CTX getPluginElementWizardContext() {
		return fPluginElementWizardContext;
	}

	abstract CTX buildPluginElementWizardContext();
	
	abstract Iterable<IProject> getAvailableProjects();

	@Override
	public final void addPages() {
		// The workbench calls init before addPages, so the selection stored there is available
		// here.
		getPluginElementWizardContext().setSelection(fSelection);

		this.targetProjectPage = new TargetComponentsProjectWizardPage(getPluginElementWizardContext(), this);
		addPage(this.targetProjectPage);

		addOtherPages(getPluginElementWizardContext());
	}

	abstract void addOtherPages(CTX wizardContext);

	@Override
	public final void init(IWorkbench workbench, IStructuredSelection currentSelection) {
		this.fSelection = currentSelection;
		setWindowTitle(this.fTitle);
		setNeedsProgressMonitor(true);
		setDefaultPageImageDescriptor(this.fImageDescriptor);
	}

	public final void updateWizardValidationStatus() {
		// Needs addPages to have run first; before that, targetProjectPage is null.
		this.targetProjectPage.validate();
		updateWizardPagesValidationStatus();
	}

	abstract void updateWizardPagesValidationStatus();

	abstract String getPluginElementTypeName();

	@Override
	public final boolean performFinish() {
		CTX wizardContext = getPluginElementWizardContext();
		IProject componentsProject = wizardContext.getTargetProject();
		// Derived from whatever target project the pages stored in the context; the maker chosen
		// next depends on it.
		ComponentsProjectType componentsProjectType = ComponentsProjectType
				.getByComponentsProject(componentsProject);

		MKR maker = getMaker(componentsProjectType);
		WorkspaceModifyOperation op = createCreationOperation(wizardContext, maker);

		try {
			// Runs forked and cancellable. Any exception, including cancellation, shows an error
			// dialog and returns false, so the wizard stays open.
			getContainer().run(true, true, op);
		} catch (Exception e) {
			ExceptionDialog.openException(getShell(), "Error", "Unable to create custom " + getPluginElementTypeName(),
					e);
			return false;
		}

		Collection<IFile> filesToOpen = maker.getFilesToOpen(wizardContext);
		if ( filesToOpen != null && !filesToOpen.isEmpty() ) {
			for (IFile fileToOpen : filesToOpen) {
				// Each file is opened inside its own try, so one failure is only logged and the
				// remaining files still open; the wizard still finishes with true.
				try {
					IWorkbenchPage page = Workbenches.getActivePage();
					IDE.openEditor(page, fileToOpen, true);
					IWorkbenchPart focusPart = page.getActivePart();
					if ( focusPart instanceof ISetSelectionTarget ) { //Select and reveal the opened file
						((ISetSelectionTarget)focusPart).selectReveal(new StructuredSelection(fileToOpen));
					}
				} catch (Exception exception) {
					Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
				}
			}
		}
		return true;
	}

	abstract WorkspaceModifyOperation createCreationOperation(CTX wizardContext, MKR maker);

	abstract MKR getMaker(ComponentsProjectType componentsProjectType);

}
