/*
 * Builds a page with a directory field and a name field, and gives each a modify listener that
 * runs both checks, its own field's check first. The page is complete only when both checks pass,
 * and the error message is cleared only then. validateSourceDirectory can copy the directory's
 * last path segment into the name field, and that write fires the name listener, which checks the
 * name and then the directory without rewriting the name. The last directory is kept in dialog
 * settings: createControl restores it, and importProject stores it before it schedules
 * ImportWR5ProjectJob.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.ide.ui.jobs.ImportWR5ProjectJob;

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
 * Wizard page that picks a CydeRex project directory and a new workspace project name, then
 * schedules the import. The page is complete only when both checks pass.
 */
public class WR5ImportProjectWizardPage extends WizardPage {
	/**
	 * Dialog-settings key under which importProject saves the chosen source directory and
	 * createControl reads it back.
	 */
	private static final String SOURCE_DIR_ID = "SOURCE_DIR";
	
	/**
	 * Both editors are created in createControl and read by the validators and importProject, so
	 * none of those can run before the controls exist.
	 */
	private DirectoryFieldEditor dirEditor;
	private StringFieldEditor nameEditor;
	
	
	/**
	 * Creates a new import project wizard page.
	 * 
	 * @param pageName
	 *            the name of this page
	 * @param selection
	 *            the current workbench selection when this wizard was started
	 */
	public WR5ImportProjectWizardPage(String pageName, IStructuredSelection selection) {
		super(pageName);
		setTitle("Import CydeRex Project");
		setDescription("Import an existing CydeRex project");
		// Starts incomplete so Finish stays disabled until a listener or the settings restore
		// finds both fields valid.
		setPageComplete(false);
	}


	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);
		final Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL
				| GridData.HORIZONTAL_ALIGN_FILL));
		topLevel.setFont(parent.getFont());
		
		Composite dirSelectionArea = new Composite(topLevel, SWT.NULL);
		GridData dirSelectionData = new GridData(GridData.FILL_HORIZONTAL);
		dirSelectionArea.setLayoutData(dirSelectionData);

		GridLayout dirSelectionLayout = new GridLayout();
		dirSelectionLayout.numColumns = 2;
		dirSelectionLayout.makeColumnsEqualWidth = false;
		dirSelectionLayout.marginWidth = 0;
		dirSelectionLayout.marginHeight = 0;
		dirSelectionArea.setLayout(dirSelectionLayout);
		
		
		this.dirEditor = new DirectoryFieldEditor("directorySelect", "Source Project Directory: ", dirSelectionArea);
		this.dirEditor.getTextControl(dirSelectionArea).addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// A directory edit refills the name from the directory, which also fires the name
				// listener, and then checks the new name. For example, choosing /work/shop sets
				// the name to shop and then checks that no project named shop exists.
				setPageComplete(validateSourceDirectory(true));
				if (isPageComplete()) 
					setPageComplete(validateProjectName());
				// The error is cleared only when both checks pass; a failing check leaves its own
				// message in place.
				if (isPageComplete()) 
					setErrorMessage(null);
			}
		});
		 
		Composite projectNameArea = new Composite(topLevel, SWT.NULL);
		GridData projectNameData = new GridData(GridData.FILL_HORIZONTAL);
		projectNameArea.setLayoutData(projectNameData);

		GridLayout projectNameLayout = new GridLayout();
		projectNameLayout.numColumns = 2;
		projectNameLayout.makeColumnsEqualWidth = false;
		projectNameLayout.marginWidth = 0;
		projectNameLayout.marginHeight = 0;
		projectNameArea.setLayout(projectNameLayout);
		
		this.nameEditor = new StringFieldEditor("projectName", "Project Name: ", projectNameArea);
		this.nameEditor.getTextControl(projectNameArea).addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// A name edit passes false so the directory check does not overwrite the name
				// being typed.
				setPageComplete(validateProjectName());
				if (isPageComplete()) 
					setPageComplete(validateSourceDirectory(false));
				if (isPageComplete()) 
					setErrorMessage(null);
			}
		});

		
		IDialogSettings settings = getDialogSettings();
		// Without dialog settings nothing is restored, and the page stays incomplete until the
		// user edits a field.
		if (settings != null) {
			this.dirEditor.setStringValue(settings.get(SOURCE_DIR_ID));
			
			// Restoring the directory already fired its listener; the first name check decides
			// whether the name is refilled from the directory, and the name is then checked again so
			// completeness needs both checks.
			setPageComplete(validateSourceDirectory(validateProjectName()) && validateProjectName());
		}

		
		// Set the initial message
		setMessage(null);

		setControl(topLevel);
		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(topLevel, "com.cyderex.ide.ui.WR5ImportProjectWizardPage");
	}

	/**
	 * Checks the directory in order: the value is set, the path exists, it is a directory, and it
	 * holds a Model.wr file. Each failure sets its own error and returns false. On success with
	 * updateProjectName true, the name becomes the last path segment, so /data/shop gives shop.
	 */
	private boolean validateSourceDirectory(boolean updateProjectName) {
		String dirName = this.dirEditor.getStringValue();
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

		// A Model.wr file marks the directory as a CydeRex project; a directory with that name
		// does not count.
		File projectFile = new File(dir, "Model.wr");
		if (!projectFile.exists() || !projectFile.isFile()) {
			setErrorMessage("The source directory does not contain a CydeRex project");
			return false;
		}
		
		if (updateProjectName)
			this.nameEditor.setStringValue(dir.getName());
		
		return true;
	}

	/**
	 * Trims the name, then rejects an empty name, an existing project with that exact name, and
	 * any project whose name matches when case is ignored.
	 */
	private boolean validateProjectName() {
		String projectName = this.nameEditor.getStringValue();
		if (projectName != null)
			projectName = projectName.trim();
		if (projectName == null || projectName.equals("")) {
			setErrorMessage("The project name is not specified");
			return false;
		}
		
		
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		// The exact check runs first so an identical name gets its own message; checkMembers would
		// match it too. With a project Shop present, typing shop gets past this check and fails
		// the next one.
		if (root.getProject(projectName).exists()) {
			setErrorMessage("A project with the same name already exists");
			return false;
		}

		if (checkMembers(root.getProjects(), projectName)) {
			setErrorMessage("A project with the same name but with different case already exists. This can cause conflicts.");
			return false;
		}

		return true;
	}

	/**
	 * Returns true as soon as any resource name equals name when case is ignored; a null array
	 * counts as no match.
	 */
	private boolean checkMembers(IResource[] members, String name) { 
		if (members == null)
			return false;

		for (IResource member : members) {
			if (member.getName().equalsIgnoreCase(name))
				return true;
		}

		return false;
	}


	/**
	 * Always returns true, so performFinish closes the wizard while the job runs later. The
	 * directory is saved first so the next opening restores it.
	 */
	public boolean importProject() {
		IDialogSettings settings = getDialogSettings();
		if (settings != null) 
			settings.put(SOURCE_DIR_ID, this.dirEditor.getStringValue());

		File sourceDir = new File(this.dirEditor.getStringValue());
		// The name is trimmed as in validateProjectName, so the job receives the name that was
		// checked.
		String projectName = this.nameEditor.getStringValue().trim();

		// The import runs in the background job; this method neither waits for it nor reports its
		// result.
		Job job = new ImportWR5ProjectJob("Importing Project", projectName, sourceDir);
		job.schedule();
		return true;
	}
}
