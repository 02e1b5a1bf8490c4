/*
 * Builds the single page that collects a new service view's name and secure flag and hands them on
 * as a map. The constructor takes the title and description from the generic label of IServiceView
 * and keeps the index used in the default name. createControl builds a two-column area with a name
 * field and a checkbox, and marks the page complete at once, so Finish is available without any
 * edit. getValues then reads the two widgets into the keys name and secure through DialogUtils.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IServiceView;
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
 * This is a wizard page for the ServiceView creation wizard: the name ("name", "secure") that
 * AddServiceViewCommand reads from {@link #getValues()}.
 */
final class NewServiceViewWizardPage extends WizardPage {

	private Text nameText;
	private Button secureCheckBox;

	/**
	 * Number appended to the generic label to form the default name: index 3 gives the label
	 * followed by " 3".
	 */
	private final int index;

	public NewServiceViewWizardPage(String pageName, int index) {
		super(pageName);
		setTitle(WebMLElementLabelProvider.getGenericText(IServiceView.class));
		setDescription("Create a " + WebMLElementLabelProvider.getGenericText(IServiceView.class) + " in the project.");
		this.index = index;
	}

	/** Reads the widgets, so call it only after createControl. */
	public Map<String, Object> getValues() {
		// A new map on each call, filled from the widgets' current state, so repeated calls
		// reflect later edits.
		Map<String, Object> values = new HashMap<String, Object>();
		DialogUtils.putStringValue(nameText, "name", values); //$NON-NLS-1$
		DialogUtils.putBooleanValue(secureCheckBox, "secure", values); //$NON-NLS-1$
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
		// Two unequal-width columns with no margins, for the labelled fields created below, so
		// they line up with the page edge.
		GridLayout generalGridLayout = new GridLayout(2, false);
		generalGridLayout.marginWidth = 0;
		generalGridLayout.marginHeight = 0;
		generalArea.setLayout(generalGridLayout);
		nameText = DialogUtils.createStringField(generalArea, "Name:"); //$NON-NLS-1$
		// The default name is the label plus the index, selected so typing replaces it.
		nameText.setText(WebMLElementLabelProvider.getGenericText(IServiceView.class) + " " + index);
		nameText.setSelection(0, nameText.getText().length());
		secureCheckBox = DialogUtils.createCheckBoxField(generalArea, "Secure:"); //$NON-NLS-1$

		// Complete from the start because the name already has a default, and no message or error
		// is shown until the user acts.
		setPageComplete(true);
		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);

		// The help context id is a fixed plugin prefix followed by the class's simple name, so it
		// changes if the class is renamed.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(topLevel,
				"com.cyderex.ide.ui." + this.getClass().getSimpleName());
	}
}
