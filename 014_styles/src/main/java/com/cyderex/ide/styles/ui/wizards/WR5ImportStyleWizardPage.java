/*
 * Collects a source directory and a name for a new style, checks both against the file system and
 * the workspace, and on Finish schedules an ImportWR5StyleJob. Each field's modify listener runs
 * its own check first and runs the other check only if the first passed. Both checks report
 * through setErrorMessage and page completion, and the error is cleared only when both pass. The
 * last source directory is saved in the dialog settings by importProject and restored by
 * createControl, so createControl must run before importProject.
 */
package com.cyderex.ide.styles.ui.wizards;

import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.styles.ui.jobs.ImportWR5StyleJob;

import java.io.File;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

/**
 * Wizard page that allows choosing the source directory of the style to import
 * and the name of the new style.
 */

public class WR5ImportStyleWizardPage extends WizardPage {
	/**
	 * Dialog settings key under which importProject saves the source directory and createControl
	 * reads it back.
	 */
	private static final String SOURCE_DIR_ID = "SOURCE_DIR";
	private DirectoryFieldEditor dirEditor;
	private StringFieldEditor nameEditor;

	/**
	 * Constructor for WR5ImportStyleWizardPage.
	 * 
	 * @param pageName
	 */
	public WR5ImportStyleWizardPage(String pageName,
			IStructuredSelection selection) {
		super(pageName);
		setTitle("Import CydeRex Style");
		setDescription("Import an existing CydeRex style");
		// Starts incomplete so Finish stays disabled until both fields have passed validation.
		setPageComplete(false);
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);
		Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL));
		topLevel.setFont(parent.getFont());

		Composite dirSelectionArea = new Composite(topLevel, SWT.NONE);
		GridData dirSelectionData = new GridData(GridData.FILL_HORIZONTAL);
		dirSelectionArea.setLayoutData(dirSelectionData);
		GridLayout dirSelectionLayout = new GridLayout();
		dirSelectionLayout.numColumns = 2;
		dirSelectionLayout.makeColumnsEqualWidth = false;
		dirSelectionLayout.marginWidth = 0;
		dirSelectionLayout.marginHeight = 0;
		dirSelectionArea.setLayout(dirSelectionLayout);
		dirEditor = new DirectoryFieldEditor("directorySelect",
				"Source Style Directory: ", dirSelectionArea);
		// Directory edits pass true, so a valid style directory replaces the name field with the
		// directory's last path element, e.g. choosing .../styles/Blue sets the name to Blue. The
		// name is checked only if the directory passed, so the message from the first failing
		// check stays shown.
		dirEditor.getTextControl(dirSelectionArea).addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				setPageComplete(validateSourceDirectory(true));
				if(isPageComplete())
					setPageComplete(validateProjectName());
				if(isPageComplete())
					setErrorMessage(null);
			}
		});

		Composite projectNameArea = new Composite(topLevel, SWT.NONE);
		GridData projectNameData = new GridData(GridData.FILL_HORIZONTAL);
		projectNameArea.setLayoutData(projectNameData);
		GridLayout projectNameLayout = new GridLayout();
		projectNameLayout.numColumns = 2;
		projectNameLayout.makeColumnsEqualWidth = false;
		projectNameLayout.marginWidth = 0;
		projectNameLayout.marginHeight = 0;
		projectNameArea.setLayout(projectNameLayout);
		nameEditor = new StringFieldEditor("projectName", "Style Name: ", projectNameArea);
		// Name edits pass false, so typing a name never overwrites it with the directory name; the
		// directory is still checked again because completion needs both checks to pass.
		nameEditor.getTextControl(projectNameArea).addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				setPageComplete(validateProjectName());
				if(isPageComplete())
					setPageComplete(validateSourceDirectory(false));
				if(isPageComplete())
					setErrorMessage(null);
			}
		});
		// With no dialog settings nothing is restored, and the page stays incomplete until the
		// user edits a field.
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			dirEditor.setStringValue(settings.get(SOURCE_DIR_ID));
			// The directory name is copied into the name field only when the current name is
			// invalid, such as empty or clashing with a project. Completion here depends on both
			// the directory check and the name check.
			setPageComplete(validateSourceDirectory(!validateProjectName()) && validateProjectName());
			if(isPageComplete())
				setErrorMessage(null);
		}
		setMessage(null);
		setControl(topLevel);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(topLevel,
				"com.cyderex.ide.styles.WR5ImportStyleWizardPage");
	}

	/**
	 * Checks run in this order: unspecified, nonexistent, not a directory, lacking the style
	 * nature. The first failure sets its message and returns false. Only when every check passes,
	 * and only if asked, is the name field set to the directory's name.
	 */
	private boolean validateSourceDirectory(boolean updateProjectName) {
		String dirName = dirEditor.getStringValue();
		if (dirName == null) {
			setErrorMessage("The source directory is not specified");
			return false;
		}
		File dir = new File(dirName);
		if (!dir.exists()) {
			setErrorMessage("The source directory does not exist");
			return false;
		}
		if (!dir.isDirectory()) {
			setErrorMessage("The source path does not point to a directory");
			return false;
		}
		// A directory qualifies only if the natures reported for it include the CydeRex style
		// nature.
		if (!MFPlugin.getNatures(dir).contains("com.cyderex.ide.styles.wrstylenature")) {
			setErrorMessage("The source directory does not contain a style project");
			return false;
		}
		if (updateProjectName)
			nameEditor.setStringValue(dir.getName());
		return true;
	}

	/**
	 * Trims before checking, so a name of only spaces counts as unspecified. It rejects an exact
	 * match found by getProject(...).exists(), then any case-insensitive clash among all workspace
	 * projects, e.g. "blue" when "Blue" exists.
	 */
	private boolean validateProjectName() {
		String projectName = nameEditor.getStringValue();
		if (projectName != null)
			projectName = projectName.trim();
		if ((projectName == null) || projectName.equals("")) {
			setErrorMessage("The style name is not specified");
			return false;
		}
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		if (root.getProject(projectName).exists()) {
			setErrorMessage("A style with the same name already exists");
			return false;
		}
		if (checkMembers(root.getProjects(), projectName)) {
			setErrorMessage("A style with the same name but with different case already" +
					" exists. This can cause conflicts.");
			return false;
		}
		return true;
	}

	/**
	 * Linear case-insensitive scan over the given resources; a null array counts as no match.
	 */
	private boolean checkMembers(IResource[] members, String name) {
		if (members == null)
			return false;
		for (IResource member : members)
			if (member.getName().equalsIgnoreCase(name))
				return true;
		return false;
	}

	/**
	 * Saves the directory for the next run of the wizard, then schedules the import as a
	 * background job and returns true at once, so the wizard closes without waiting for the job to
	 * finish. The name is trimmed the same way as in validateProjectName, so the job gets the name
	 * that was checked.
	 */
	public boolean importProject() {
		IDialogSettings settings = getDialogSettings();
		if (settings != null)
			settings.put(SOURCE_DIR_ID, dirEditor.getStringValue());
		File sourceDir = new File(dirEditor.getStringValue());
		String projectName = nameEditor.getStringValue().trim();
		Job job = new ImportWR5StyleJob("Importing Style", projectName, sourceDir);
		job.schedule();
		return true;
	}
}
