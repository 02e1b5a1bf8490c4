package com.cyderex.ide.ui.wizards;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.ide.ui.jobs.ImportWR4ProjectJob;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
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
 * Wizard page that picks a CydeRex 4.x project directory and a new workspace project name, then
 * schedules the import. The page is complete only when both the directory check and the name check
 * pass.
 */
public class WR4ImportProjectWizardPage extends WizardPage {
	private static final String SOURCE_DIR_ID = "SOURCE_DIR";
	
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
	public WR4ImportProjectWizardPage(String pageName, IStructuredSelection selection) {
		super(pageName);
		setTitle("Import CydeRex 4.x Project");
		setDescription("Import an existing CydeRex 4.x project");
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
				// Setting the name from the directory fires the name field's own listener, which
				// re-runs both checks. The checks short-circuit, so only the first failure's
				// message shows, and the error is cleared only when both pass.
				setPageComplete(validateSourceDirectory(true));
				if (isPageComplete()) 
					setPageComplete(validateProjectName());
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
				// The directory is checked with updateProjectName false here, so a typed name is
				// never overwritten by the directory's name.
				setPageComplete(validateProjectName());
				if (isPageComplete()) 
					setPageComplete(validateSourceDirectory(false));
				if (isPageComplete()) 
					setErrorMessage(null);
			}
		});

		
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			// Restores the directory saved by importProject on the last finish; setting it fires
			// the directory listener above.
			this.dirEditor.setStringValue(settings.get(SOURCE_DIR_ID));
			
			// The first name check's result decides whether the name field is refilled from the
			// directory; the name is then checked again so completeness needs both checks.
			setPageComplete(validateSourceDirectory(validateProjectName()) && validateProjectName());
		}

		
		// Set the initial message
		setMessage(null);

		setControl(topLevel);
		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(topLevel, "com.cyderex.ide.ui.WR4ImportProjectWizardPage");
	}

	/**
	 * When every check passes and updateProjectName is true, the directory's own name is copied
	 * into the name field. An empty path fails as not existing.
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

		// A SDSProject.xml file marks the directory as a CydeRex 4.x project; a directory with
		// that name does not count.
		File projectFile = new File(dir, "SDSProject.xml");
		if (!projectFile.exists() || !projectFile.isFile()) {
			setErrorMessage("The source directory does not contain a CydeRex 4.x project");
			return false;
		}
		
		if (updateProjectName)
			this.nameEditor.setStringValue(dir.getName());
		
		return true;
	}

	/**
	 * Rejects names that are blank after trimming, names getProject throws on, and names that
	 * clash with an existing project exactly or by case alone.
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
		
		IProject prj = null;
		// Any throwable from getProject is reported as an invalid name instead of propagating.
		try {
			prj = root.getProject(projectName);
			Preconditions.checkNotNull(prj);
		} catch (Throwable e) {
			setErrorMessage("Invalid project name");
			return false;
		}
		
		if (prj.exists()) {
			setErrorMessage("A project with the same name already exists");
			return false;
		}

		// Exact matches were rejected above, so a hit here differs from the name only by case.
		if (checkMembers(root.getProjects(), projectName)) {
			setErrorMessage("A project with the same name but with different case already exists. This can cause conflicts.");
			return false;
		}

		return true;
	}

	/**
	 * True if any resource name equals the given name ignoring case; a null array counts as no
	 * match.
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
	 * Always returns true, so the wizard closes even when the version check fails and no job is
	 * scheduled.
	 */
	public boolean importProject() {
		// Saving the directory here is what lets createControl restore it the next time.
		IDialogSettings settings = getDialogSettings();
		if (settings != null) 
			settings.put(SOURCE_DIR_ID, this.dirEditor.getStringValue());

		File sourceDir = new File(this.dirEditor.getStringValue());
		String projectName = StringUtils.trim(this.nameEditor.getStringValue());
		String version = null;

		// Read the project version from the WebML element, before the structure section
		LineIterator it = null;
		// Scans lines up to the first "<Structure". From the first line containing "<WebML" on,
		// takes the first quoted value after the last "version" on the line, e.g. <WebML
		// version="3.0.16"> gives 3.0.16. Lines with no non-blank value are skipped. Any read
		// error is reported to the user and no job is scheduled.
		try {
			File extSDSProjectFile = new File(sourceDir, "SDSProject.xml");
			it = FileUtils.lineIterator(extSDSProjectFile, "UTF-8");
			boolean started = false;
			while (it.hasNext()) {
				String line = it.nextLine();
				if (line.indexOf("<Structure") >= 0)
					break;
				started |= line.indexOf("<WebML") >= 0;
				if (started) {
					String temp = line;
					temp = StringUtils.substringAfterLast(temp, "version");
					temp = StringUtils.substringBetween(temp, "\"");
					if (!StringUtils.isBlank(temp)) {
						version = temp;
						break;
					}
				}
			}
		} catch (Throwable e) {
			MessageDialog.openError(
					Workbenches.getActiveShell(), 
					"Import Error", 
					"Unable to perform the import.\nThe project file could not be read: " + e.getMessage());
			return true;
		} finally {
			LineIterator.closeQuietly(it);
		}

		// The version must exactly match one listed by ImportWR4ProjectJob; a version that was not
		// found appears as null in the message.
		if (version == null || !ImportWR4ProjectJob.getAvailableVersions().contains(version)) {
			MessageDialog.openError(
					Workbenches.getActiveShell(), 
					"Import Error", 
					"Unable to perform the import.\nThe project version (" + version + ") is too old: " +
							"projects having version lower than 3.0.16 cannot be imported");
			return true;
		}
		
		// The import runs as a background job, so finishing the wizard does not wait for it.
		Job job = new ImportWR4ProjectJob("Importing Project", projectName, sourceDir);
		job.schedule();
		return true;
	}
}
