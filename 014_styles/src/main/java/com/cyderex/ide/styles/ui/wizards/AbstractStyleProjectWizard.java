/*
 * Runs a one-page wizard that creates a style project. init stores the workbench and sets the
 * window title and banner, and addPages builds the name and location page. performFinish checks
 * the typed name with the shared case-insensitive check, then creates the project and reveals it.
 * Creation builds a project description from the nature id a subclass supplies and runs
 * StyleProjectCreatorHelper.createProject inside a forked, cancellable workspace operation. The
 * created handle is cached in newProject, so pressing finish again after a success does not create
 * the project a second time. Subclasses supply only the title text and the nature id.
 */
package com.cyderex.ide.styles.ui.wizards;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.wizards.AbstractNewProjectWizard;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.StylesPlugin;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResourceStatus;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

public abstract class AbstractStyleProjectWizard extends Wizard implements INewWizard {
	private WizardNewProjectCreationPage mainPage;
	/**
	 * Set only after the operation returns normally. It stays null on cancellation or failure,
	 * which performFinish treats as a failed finish and getNewProject passes on to callers.
	 */
	private IProject newProject;
	private IWorkbench workbench;

	/**
	 * May be null, because the no-argument constructor passes null. It is handed unchanged to the
	 * main page as the starting project name.
	 */
	private String initialProjectName;

	public AbstractStyleProjectWizard() {
		this(null);
	}

	public AbstractStyleProjectWizard(final String initialProjectName) {
		this.initialProjectName = initialProjectName;
	}

	/**
	 * Supplies the word used in the window title, the page title and the page description; with
	 * "Mobile Style" the window title becomes "New Mobile Style".
	 */
	abstract String getTitleText();

	@Override
	public void init(final IWorkbench workbench, final IStructuredSelection currentSelection) {
		// Needed because createNewProject runs its operation through the container with fork and
		// cancel enabled, which uses the wizard's progress area.
		setNeedsProgressMonitor(true);
		setWindowTitle("New " + this.getTitleText());
		setDefaultPageImageDescriptor(StylesImages.getDescriptor(StylesImages.Key.ADD_STYLE_PROJECT_WIZBAN));
		// Kept for performFinish, which reveals the new project in this workbench's active window,
		// so init must run before finish.
		this.workbench = workbench;
	}

	@Override
	public void addPages() {
		super.addPages();
		mainPage = new WizardNewStyleProjectCreationPage();
		mainPage.setTitle(this.getTitleText());
		mainPage.setDescription("Create a " + this.getTitleText() + " project in the workspace.");
		mainPage.setInitialProjectName(initialProjectName);

		addPage(mainPage);
	}

	@Override
	public boolean performFinish() {
		// Creation runs only when AbstractNewProjectWizard.checkInsensitiveCaseProjectName returns
		// true for the typed name; otherwise finish returns false and the dialog stays open.
		if (AbstractNewProjectWizard.checkInsensitiveCaseProjectName(mainPage.getProjectName())) {
			createNewProject();
			// The field, not the return value, is checked. Null here means the user cancelled or
			// an error dialog was already shown.
			if (newProject == null) {
				return false;
			}

			BasicNewResourceWizard.selectAndReveal(newProject, workbench.getActiveWorkbenchWindow());
			return true;
		}

		return false;
	}

	/**
	 * Create a new project resource with the selected name.
	 * 
	 * @return the created project resource, or <code>null</code> if the project was not created
	 * 
	 */
	private IProject createNewProject() {
		// Guards against creating the same project twice when finish is pressed again after a
		// successful run.
		if (newProject != null) {
			return newProject;
		}

		// get a project descriptor
		URI location = null;
		// With default locations selected the URI stays null, which leaves the project in the
		// workspace's default location.
		if (!mainPage.useDefaults()) {
			location = mainPage.getLocationURI();
		}

		final IProject newProjectHandle = mainPage.getProjectHandle();
		final IWizardContainer runnableContext = getContainer();
		final Shell shell = runnableContext.getShell();
		// Built before the operation starts, so an unknown nature id throws a RuntimeException
		// before any resource is touched.
		final IProjectDescription description = StyleProjectCreatorHelper
				.createStyleProjectDescription(newProjectHandle.getName(), location, this.getStyleProjectNatureId());

		// All resource changes run inside one workspace operation. Errors thrown by the helper are
		// logged here and then propagated.
		WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
			@Override
			protected void execute(final IProgressMonitor monitor) throws CoreException, InvocationTargetException {
				try {
					StyleProjectCreatorHelper.createProject(description, newProjectHandle, monitor);
				} catch (OperationCanceledException e) {
					// Cancellation is rethrown unchanged so it is neither logged nor wrapped; the
					// workspace operation reports it from run as an InterruptedException.
					throw e;
				} catch (Throwable e) {
					Logs.logError(e, "Unable to create the style", StylesPlugin.getDefault().getBundle());
					// Wrapping every other failure lets the catch block below unwrap it and choose
					// a dialog by exception type.
					throw new InvocationTargetException(e);
				}
			}
		};

		try {
			// fork=true runs creation off the UI thread, and cancelable=true enables the Cancel
			// button, whose request reaches the helper through the monitor.
			runnableContext.run(true, true, op);
		} catch (InterruptedException e) {
			// Cancellation returns null without a dialog, so the wizard stays open.
			return null;
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			if (t instanceof CoreException) {
				// A case-variant clash gets its own message. The doubled quotes in the NLS pattern
				// print as single quotes, so a project named Blue shows as 'Blue'.
				if (((CoreException) t).getStatus().getCode() == IResourceStatus.CASE_VARIANT_EXISTS) {
					MessageDialog.openError(shell, "Creation Problems", NLS.bind(
							"The underlying file system is case insensitive. There is an existing project which conflicts with ''{0}''.",
							newProjectHandle.getName()));
				} else {
					ExceptionDialog.openException(shell, "Creation Problems", "Unable to create a new style project", t);
				}
			} else {
				// Failures that are not CoreExceptions get a generic internal-error dialog showing
				// the exception's message.
				Logs.logError(t, StylesPlugin.getDefault().getBundle());
				MessageDialog.openError(shell, "Creation Problems", NLS.bind("Internal error: {0}", t.getMessage()));
			}
			return null;
		}

		// Reached only when run returned normally, so the cached handle always names a project
		// that was created.
		newProject = newProjectHandle;
		return newProject;
	}

	abstract String getStyleProjectNatureId();

	/**
	 * Returns null until a finish has succeeded.
	 */
	public IProject getNewProject() {
		return newProject;
	}

}
