/*
 * Provides the one-field page that names a new module view. getValues returns that name under the
 * key "name" once createControl has built the field.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * This is a wizard page for the ModuleView creation wizard.
 */
final class NewModuleViewWizardPage extends WizardPage {

	private Text nameText;

	/**
	 * Number appended to the default name, supplied by the caller.
	 */
	private int index;

	/**
	 * Constructor for NewModuleViewWizardPage.
	 * 
	 * @param pageName
	 *            the page name
	 */
	public NewModuleViewWizardPage(String pageName, int index) {
		super(pageName);
		setTitle(WebMLElementLabelProvider.getGenericText(IModuleView.class));
		setDescription("Create a "
				+ WebMLElementLabelProvider.getGenericText(IModuleView.class)
				+ " in the project.");
		this.index = index;
	}

	public Map<String, Object> getValues() {
		Map<String, Object> values = new HashMap<String, Object>();
		DialogUtils.putStringValue(nameText, "name", values);
		return values;
	}

	@Override
	public void createControl(Composite parent) {

		initializeDialogUnits(parent);

		Composite topLevel = DialogUtils.createComposite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL
				| GridData.HORIZONTAL_ALIGN_FILL));

		Composite generalArea = DialogUtils.createComposite(topLevel, SWT.NONE);
		generalArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout generalGridLayout = new GridLayout(2, false);
		generalGridLayout.marginWidth = 0;
		generalGridLayout.marginHeight = 0;
		generalArea.setLayout(generalGridLayout);
		nameText = DialogUtils.createStringField(generalArea, "Name:");
		// The default name is the generic label, a space and the index, so with index 2 it ends in
		// " 2".
		nameText.setText(WebMLElementLabelProvider
				.getGenericText(IModuleView.class)
				+ " " + index);
		// Selecting the whole default lets the first keystroke replace it.
		nameText.setSelection(0, nameText.getText().length());

		// Because the name is prefilled, the page is complete from the start.
		setPageComplete(true);
		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);

		// The help context id joins com.cyderex.ide.ui. with the simple class name,
		// NewModuleViewWizardPage.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(topLevel,
				"com.cyderex.ide.ui." + this.getClass().getSimpleName());
	}
}
