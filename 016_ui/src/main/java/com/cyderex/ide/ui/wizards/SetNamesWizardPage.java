/*
 * A wizard page with a single text field for the name of an action or module definition. The
 * isAction flag picks the title, the description and the field label. The field is prefilled with
 * the module name, a space and the module index, and the text is fully selected so that typing
 * replaces it. getModuleNameText reads the widget, so it works only after createControl.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class SetNamesWizardPage extends WizardPage {

	/**
	 * Chooses between the action wording and the module wording for the title, the description and
	 * the field label.
	 */
	private final boolean isAction;
	private final String moduleName;
	private final int moduleIndex;
	private final int moduleInstanceIndex;

	private Text moduleNameText ;

	public SetNamesWizardPage(String moduleName, int moduleIndex, int moduleInstanceIndex, boolean isAction) {
		super(SetNamesWizardPage.class.getSimpleName());
		this.isAction = isAction;
		setTitle(isAction ? "Action" : "Module");
		setDescription("Create " + (isAction ? "an action" : "a module") + " and its instance in the project.");
		this.moduleName = moduleName;
		this.moduleIndex = moduleIndex;
		this.moduleInstanceIndex = moduleInstanceIndex;
	}

	public String getModuleNameText() {
		return moduleNameText.getText();
	}

	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		Composite topLevel = DialogUtils.createComposite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL));

		Composite mainComposite = DialogUtils.createComposite(topLevel, SWT.NONE);
		mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout generalGridLayout = new GridLayout(2, false);
		generalGridLayout.marginWidth = 0;
		generalGridLayout.marginHeight = 0;
		mainComposite.setLayout(generalGridLayout);

		moduleNameText = DialogUtils.createStringField(mainComposite, (isAction ? "Action" : "Module") + " Definition Name:");
		// For example, moduleName "Module" with moduleIndex 3 gives "Module 3".
		moduleNameText.setText(moduleName+ " " +moduleIndex);
		// Selecting from 0 to the text length highlights the whole default name, so the first
		// keystroke overwrites it.
		moduleNameText.setSelection(0, moduleNameText.getText().length());
		// No validation of the name is done, so even an empty name leaves the page complete.
		setPageComplete(true);

		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);

		// The help context id is the plugin prefix plus the simple class name, the same pattern
		// used by the target-directory page.
		String helpId = "com.cyderex.ide.ui." + getClass().getSimpleName();
		PlatformUI.getWorkbench().getHelpSystem().setHelp(topLevel, helpId);
	}
}
