/*
 * Runs a one-page import wizard that collects a source folder and a project name, then hands both
 * to a background job. init creates the page and loads this wizard's dialog settings, so it has to
 * run before addPages. The page prefills the folder from the last finish and, while the name is
 * blank, proposes the folder's name. performFinish remembers the folder, trims the name and
 * schedules ImportWR5UnitsProjectJob, returning true at once without waiting for the job.
 */
package com.cyderex.ide.units.ui.wizards;

import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.ui.jobs.ImportWR5UnitsProjectJob;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Imports an existing 5.x components project from a folder of the file system: the folder is
 * copied into a new workspace project, which gets the components natures (ImportWR5UnitsProjectJob,
 * run in the background).
 */
public class WR5ImportUnitsProjectWizard extends Wizard implements IImportWizard {

	/**
	 * Settings key written by performFinish and read by the page's prefill.
	 */
	private static final String SOURCE_DIR_ID = "SOURCE_DIR";

	private MainPage mainPage;

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle("CydeRex Import Components Project Wizard");
		setDialogSettings(UnitsPlugin.getDefault().retrieveDialogSettings(getClass().getSimpleName()));
		mainPage = new MainPage();
	}

	@Override
	public void addPages() {
		super.addPages();
		addPage(mainPage);
	}

	@Override
	public boolean performFinish() {
		if (getDialogSettings() != null) {
			// Only the folder is remembered; next time the name is proposed again from the folder.
			getDialogSettings().put(SOURCE_DIR_ID, mainPage.dirEditor.getStringValue());
		}
		// The name is trimmed as in validate, so " Geo " creates project Geo, the same name that
		// was checked for clashes.
		new ImportWR5UnitsProjectJob("Importing Components Project", mainPage.nameText.getText().trim(),
				new File(mainPage.dirEditor.getStringValue())).schedule();
		return true;
	}

	/** Source folder and the name of the new project (not used by another project, in any case). */
	private final class MainPage extends WizardPage {

		/**
		 * performFinish of the outer class reads this field and nameText directly.
		 */
		private DirectoryFieldEditor dirEditor;

		private Text nameText;

		MainPage() {
			super("WR5ImportUnitsProjectPage");
			setTitle("Import CydeRex 5.x Components Project");
			setDescription("Select the folder of a 5.x components project and the name of the new project.");
			setPageComplete(false);
		}

		public void createControl(Composite parent) {
			Composite topLevel = new Composite(parent, SWT.NONE);
			topLevel.setLayout(new GridLayout(1, false));
			Composite dirComposite = new Composite(topLevel, SWT.NONE);
			dirComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			dirEditor = new DirectoryFieldEditor("dir", "Project Folder:", dirComposite);
			// The name is filled from the folder only while the name field is blank. Picking
			// /src/Geo proposes Geo, but a name the user typed is never overwritten.
			dirEditor.getTextControl(dirComposite).addModifyListener(e -> {
				File dir = new File(dirEditor.getStringValue());
				if (nameText.getText().trim().isEmpty() && dir.isDirectory()) {
					nameText.setText(dir.getName());
				}
				validate();
			});
			Composite nameComposite = new Composite(topLevel, SWT.NONE);
			nameComposite.setLayout(new GridLayout(2, false));
			nameComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			new Label(nameComposite, SWT.LEFT).setText("Project Name:");
			nameText = new Text(nameComposite, SWT.BORDER);
			nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			nameText.addModifyListener(e -> validate());
			if (getDialogSettings() != null && getDialogSettings().get(SOURCE_DIR_ID) != null) {
				dirEditor.setStringValue(getDialogSettings().get(SOURCE_DIR_ID));
			}
			setControl(topLevel);
			// Runs after setControl to set the complete state for a prefilled folder. The next
			// line hides its message on first display.
			validate();
			setErrorMessage(null);
		}

		private void validate() {
			String error = null;
			String name = nameText.getText().trim();
			if (!new File(dirEditor.getStringValue()).isDirectory()) {
				error = "Select the folder of the components project.";
			} else if (name.isEmpty()) {
				error = "The project name is not specified";
			} else {
				for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
					// The comparison ignores case, so Geo clashes with an existing geo project,
					// and the loop stops at the first match.
					if (project.getName().equalsIgnoreCase(name)) {
						error = "A project with the same name already exists";
						break;
					}
				}
			}
			setErrorMessage(error);
			setPageComplete(error == null);
		}
	}
}
