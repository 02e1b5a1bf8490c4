/*
 * Configures the inherited adapter template wizard for plugin components whose qualified name is
 * exactly "Adapter". It supplies the wizard title, the attribute that holds the transformation
 * file, the four template styles offered and the help ids of the wizard pages.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.ui.wizards.AdapterTemplateWizard.AdapterTemplateStyle;

public class AdapterTemplateWizardAction extends
		InputAdapterTemplateWizardAction {

	@Override
	protected boolean isAvailable(IPluginComponent<?> unit) {
		// The match is exact and case-sensitive, so any other qualified name makes the wizard
		// unavailable.
		String tag = unit.getQName().getQualifiedName();
		return "Adapter".equals(tag);
	}

	@Override
	protected String getTitle() {
		return "Adapter Template Wizard";
	}

	@Override
	protected String getFileAttributeName() {
		return "xslFile";
	}

	@Override
	protected AdapterTemplateStyle[] getAvailableTemplateStyles() {
		return new AdapterTemplateStyle[] { AdapterTemplateStyle.INPUT,
				AdapterTemplateStyle.OUTPUT, AdapterTemplateStyle.XML,
				AdapterTemplateStyle.SOAP_ENVELOPE };
	}

	@Override
	protected String getWebContentFileWizardPageDescription() {
		return "Specify the transformation file to create";
	}

	@Override
	protected String[] getPageHelpIds() {
		return new String[] { "com.cyderex.ide.ui.ChooseWebContentFileWizardPage",
				"com.cyderex.ide.ui.ChooseAdapterTemplateElementsWizardPage",
				"com.cyderex.ide.ui.ChooseAdapterStyleWizardPage" };
	}
}
