/*
 * A wizard page that asks for a target directory and keeps the page complete only while the typed
 * path passes validation. createControl builds the directory field and registers a listener that
 * revalidates on every edit. It then restores the directory last stored in the dialog settings.
 * saveSettings writes the current value back under the same key, and getDirectory returns it as a
 * File, so both must be called after createControl has created the field.
 */
package com.cyderex.ide.ui.wizards;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jdt.ui.wizards.NewElementWizardPage;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

@SuppressWarnings("restriction")
public class SelectTargetDirectoryWizardPage extends NewElementWizardPage {

	private DirectoryFieldEditor dirEditor;
	/**
	 * Dialog-settings key shared by the restore in createControl and the write in saveSettings, so
	 * a saved directory comes back the next time the page opens.
	 */
	private static final String SOURCE_DIR_ID = "SOURCE_DIR";

	public SelectTargetDirectoryWizardPage(String pageName) {
		super(pageName);
		setDescription("Please enter a destination directory.");
		// The page starts incomplete and stays so until validateTargetDirectory accepts a value.
		setPageComplete(false);
	}

	public void createControl(Composite parent) {

		initializeDialogUnits(parent);

		Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL
				| GridData.HORIZONTAL_ALIGN_FILL));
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
				"Target Project Directory: ", dirSelectionArea);
		dirEditor.getTextControl(dirSelectionArea).addModifyListener(
				new ModifyListener() {

					@Override
					public void modifyText(ModifyEvent e) {
						// On failure, validateTargetDirectory has already set its own error
						// message, so only the success case needs to clear it here.
						setPageComplete(validateTargetDirectory());
						if (isPageComplete()) {
							setErrorMessage(null);
						}
					}
				});
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			// Validating straight after the restore lets a valid saved directory make the page
			// complete without the user typing anything.
			dirEditor.setStringValue(settings.get(SOURCE_DIR_ID));
			setPageComplete(validateTargetDirectory());
		}

		// Clears any error raised by the validation of the restored value, so an empty field shows
		// no error on opening while the page still stays incomplete.
		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);
		Dialog.applyDialogFont(topLevel);
		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(topLevel, "com.cyderex.ide.ui." + getClass().getSimpleName());
	}

	/**
	 * Null, empty or whitespace-only text fails, and so does a path that exists but is a file. A
	 * path that does not exist yet passes: "   " is rejected, while a nonexistent folder path is
	 * accepted.
	 */
	private boolean validateTargetDirectory() {
		String dirName = dirEditor.getStringValue();
		if (StringUtils.isBlank(dirName)) {
			setErrorMessage("The target directory is not specified");
			return false;
		}
		File dir = new File(dirName);
		if (dir.exists() && !dir.isDirectory()) {
			setErrorMessage("The target path does not point to a directory");
			return false;
		}
		return true;
	}

	public void saveSettings() {
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			settings.put(SOURCE_DIR_ID, dirEditor.getStringValue());
		}
	}

	/**
	 * Builds the File from the raw field text without validating it again, so callers rely on the
	 * page being complete.
	 */
	public File getDirectory() {
		return new File(dirEditor.getStringValue());
	}
}
