/*
 * New-validation-rule wizard with two pages: a location page for the target components project and
 * the rule name, then a settings page that reads project and name from that location page. Finish
 * is offered only on the settings page and only when both pages are complete. It validates the
 * settings, runs the creation operation in the wizard container, logs any failure and shows
 * CoreException statuses in a dialog, then opens the new XML file in an editor. setPredefinedValue
 * must be called before addPages, and setFilter before the location page builds its project list.
 */
package com.cyderex.ide.components.ui.wizards;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.ui.ComponentsUI;
import com.cyderex.ide.components.ui.operations.CreateValidationRuleOperation;
import com.cyderex.ide.components.ui.wizards.ValidationRuleSettingsDetailsPart.ILocationInfoProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * File &gt; New &gt; Validation Rule: a target components project and a rule name, then the
 * settings page of that project's type; finishing runs the type's creation operation and opens
 * the new ValidationRule.xml.
 */
public class NewValidationRuleWizard extends Wizard implements INewWizard {

	/**
	 * Null offers every components project type.
	 */
	private ComponentsProjectType filter;

	/**
	 * Null leaves the type open; otherwise it is handed to the settings page in addPages.
	 */
	private IValidationRule.Type.Value predefinedValue;

	/**
	 * Never null: init replaces a null selection with EMPTY.
	 */
	private IStructuredSelection selection = StructuredSelection.EMPTY;

	private LocationPage locationPage;

	private NewValidationRuleSettingsWizardPage settingsPage;

	public NewValidationRuleWizard() {
		setWindowTitle("New Validation Rule");
		setNeedsProgressMonitor(true);
	}

	/** Offers only projects of this type (null: every components project). */
	public void setFilter(ComponentsProjectType filter) {
		this.filter = filter;
	}

	public void setPredefinedValue(IValidationRule.Type.Value predefinedValue) {
		this.predefinedValue = predefinedValue;
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection != null ? selection : StructuredSelection.EMPTY;
	}

	@Override
	public void addPages() {
		locationPage = new LocationPage();
		settingsPage = new NewValidationRuleSettingsWizardPage(locationPage);
		if (predefinedValue != null) {
			settingsPage.setPredefinedValue(predefinedValue);
		}
		addPage(locationPage);
		addPage(settingsPage);
	}

	@Override
	public boolean canFinish() {
		// The user has to reach the settings page even when both pages are already complete.
		return locationPage.isPageComplete() && getContainer().getCurrentPage() == settingsPage
				&& settingsPage.isPageComplete();
	}

	@Override
	public boolean performFinish() {
		// A failed settings check returns false and keeps the wizard open.
		if (!settingsPage.validate()) {
			return false;
		}
		CreateValidationRuleOperation operation = settingsPage.buildCreateValidationRuleOperation();
		try {
			// fork true runs the operation off the UI thread; cancelable false offers no cancel
			// button.
			getContainer().run(true, false, operation);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			Logs.logError(cause, ComponentsUI.getDefault().getBundle());
			// Other causes are only logged; either way, returning false keeps the wizard open.
			if (cause instanceof CoreException) {
				ErrorDialog.openError(getShell(), "New Validation Rule", "The validation rule could not be created.",
						((CoreException) cause).getStatus());
			}
			return false;
		} catch (InterruptedException e) {
			return false;
		}
		try {
			// Opened only after the rule was created; if opening fails that is logged and finish
			// still succeeds, since the rule exists.
			IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), operation.getXmlFile(),
					true);
		} catch (PartInitException e) {
			Logs.logError(e, ComponentsUI.getDefault().getBundle());
		}
		return true;
	}

	/** The components projects of the workspace the rule may go to. */
	List<IProject> getTargetProjects() {
		List<IProject> projects = new ArrayList<IProject>();
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			for (ComponentsProjectType type : ComponentsProjectType.values()) {
				if ((filter == null || filter == type) && ProjectNatures.hasNature(project, type.projectNatureId)) {
					projects.add(project);
					break;
				}
			}
		}
		return projects;
	}

	/**
	 * Target project and rule name. The name becomes a folder and a class name, so it must be a
	 * Java identifier, and no rule of that name may exist in the project.
	 */
	private final class LocationPage extends WizardPage implements ILocationInfoProvider {

		/**
		 * This field and nameText stay null until createControl, and the getters return null until
		 * then.
		 */
		private TableViewer projectsViewer;

		private Text nameText;

		LocationPage() {
			super("ValidationRuleLocationPage");
			setTitle("Validation Rule");
			setDescription("Choose the components project and the name of the new validation rule.");
			// Stays incomplete until validate finds no error.
			setPageComplete(false);
		}

		public void createControl(Composite parent) {
			Composite topLevel = new Composite(parent, SWT.NONE);
			topLevel.setLayout(new GridLayout(2, false));
			new Label(topLevel, SWT.LEFT).setText("Name:");
			nameText = new Text(topLevel, SWT.BORDER);
			nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			// The page is checked again on each change of the name.
			nameText.addModifyListener(e -> validate());
			Label projectLabel = new Label(topLevel, SWT.LEFT);
			projectLabel.setText("Components Project:");
			projectLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
			projectsViewer = new TableViewer(topLevel, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
			GridData data = new GridData(GridData.FILL_BOTH);
			data.horizontalSpan = 2;
			data.heightHint = 200;
			projectsViewer.getTable().setLayoutData(data);
			projectsViewer.setContentProvider(ArrayContentProvider.getInstance());
			projectsViewer.setLabelProvider(new WorkbenchLabelProvider());
			List<IProject> projects = getTargetProjects();
			projectsViewer.setInput(projects);
			Object first = selection.getFirstElement();
			// Preselects the project of a selected resource when that project is a target;
			// otherwise a single target project is selected.
			if (first instanceof IResource && projects.contains(((IResource) first).getProject())) {
				projectsViewer.setSelection(new StructuredSelection(((IResource) first).getProject()), true);
			} else if (projects.size() == 1) {
				projectsViewer.setSelection(new StructuredSelection(projects.get(0)), true);
			}
			// Added after the preselection; the validate call below covers the initial state.
			projectsViewer.addSelectionChangedListener(e -> validate());
			setControl(topLevel);
			validate();
			// The first check leaves the page incomplete, and clearing the message spares a fresh
			// page the "Enter the name" error.
			setErrorMessage(null);
		}

		public IProject getProject() {
			return projectsViewer == null ? null
					: (IProject) projectsViewer.getStructuredSelection().getFirstElement();
		}

		public String getValidationRuleName() {
			// Trimmed, so surrounding spaces do not fail the identifier check or make a different
			// folder name.
			return nameText == null ? null : nameText.getText().trim();
		}

		/**
		 * Checks run in order and the first failure wins: an empty name reports only "Enter the
		 * name" even when no project is selected. The last check looks for the rule folder name
		 * inside the project's group folder.
		 */
		private void validate() {
			String error = null;
			String name = getValidationRuleName();
			IProject project = getProject();
			if (name.isEmpty()) {
				error = "Enter the name of the validation rule.";
			} else if (!isJavaIdentifier(name)) {
				error = "The name must be a valid Java identifier.";
			} else if (project == null) {
				error = "Select a components project.";
			} else if (project.getFolder(IValidationRule.GROUP_FOLDER_NAME).getFolder(name).exists()) {
				error = "A validation rule with this name already exists.";
			}
			setErrorMessage(error);
			setPageComplete(error == null);
		}
	}

	/**
	 * Checks the first character with isJavaIdentifierStart and the rest with
	 * isJavaIdentifierPart: "1rule" fails at '1', "my-rule" fails at '-', "my_rule2" passes.
	 */
	static boolean isJavaIdentifier(String name) {
		if (name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))) {
			return false;
		}
		for (int i = 1; i < name.length(); i++) {
			if (!Character.isJavaIdentifierPart(name.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
