/*
 * Builds the single page that collects a new site view's name and its protected, secure and
 * localized flags, and returns them as a map. The constructor takes the title and description from
 * the generic label of ISiteView and keeps the index used in the default name. createControl lays
 * out one text field and three checkboxes in two columns and marks the page complete immediately.
 * getValues reads the four widgets through DialogUtils, so it depends on createControl having
 * built them.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * This is a wizard page for the SiteView creation wizard: the name ("name", "protected", "secure", "localized") that
 * AddSiteViewCommand reads from {@link #getValues()}.
 */
final class NewSiteViewWizardPage extends WizardPage {

	private Text nameText;
	private Button protectedCheckBox;
	private Button secureCheckBox;
	private Button localizedCheckBox;

	/**
	 * Number appended to the generic label to form the default name: index 2 gives the label
	 * followed by " 2".
	 */
	private final int index;

	public NewSiteViewWizardPage(String pageName, int index) {
		super(pageName);
		setTitle(WebMLElementLabelProvider.getGenericText(ISiteView.class));
		setDescription("Create a " + WebMLElementLabelProvider.getGenericText(ISiteView.class) + " in the project.");
		this.index = index;
	}

	/** Reads the widgets, so call it only after createControl. */
	public Map<String, Object> getValues() {
		// A new map on each call; a HashMap keeps no order, so readers must look the values up by
		// key.
		Map<String, Object> values = new HashMap<String, Object>();
		DialogUtils.putStringValue(nameText, "name", values); //$NON-NLS-1$
		// Each flag goes under its own key, taken from the checkbox's state at the moment of the
		// call.
		DialogUtils.putBooleanValue(protectedCheckBox, "protected", values); //$NON-NLS-1$
		DialogUtils.putBooleanValue(secureCheckBox, "secure", values); //$NON-NLS-1$
		DialogUtils.putBooleanValue(localizedCheckBox, "localized", values); //$NON-NLS-1$
		return values;
	}

	@Override
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		Composite topLevel = DialogUtils.createComposite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL));

		Composite generalArea = DialogUtils.createComposite(topLevel, SWT.NONE);
		generalArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Two unequal-width columns with no margins, for the labelled fields created below.
		GridLayout generalGridLayout = new GridLayout(2, false);
		generalGridLayout.marginWidth = 0;
		generalGridLayout.marginHeight = 0;
		generalArea.setLayout(generalGridLayout);
		nameText = DialogUtils.createStringField(generalArea, "Name:"); //$NON-NLS-1$
		// The default name is the label plus the index, selected so typing replaces it.
		nameText.setText(WebMLElementLabelProvider.getGenericText(ISiteView.class) + " " + index);
		nameText.setSelection(0, nameText.getText().length());
		// The checkboxes come after the name field, in the same order as the keys in getValues.
		protectedCheckBox = DialogUtils.createCheckBoxField(generalArea, "Protected:"); //$NON-NLS-1$
		secureCheckBox = DialogUtils.createCheckBoxField(generalArea, "Secure:"); //$NON-NLS-1$
		localizedCheckBox = DialogUtils.createCheckBoxField(generalArea, "Localized:"); //$NON-NLS-1$

		// Complete from the start, because the name already has a default and the flags need no
		// choice.
		setPageComplete(true);
		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);

		// The help context id is a fixed plugin prefix followed by the class's simple name.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(topLevel,
				"com.cyderex.ide.ui." + this.getClass().getSimpleName());
	}
}
