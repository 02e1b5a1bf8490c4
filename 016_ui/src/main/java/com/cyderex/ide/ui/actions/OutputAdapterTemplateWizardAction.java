/*
 * Supplies the output side of the adapter template wizard: it applies only to plugin components
 * whose qualified name is RequestResponse, stores the chosen file in the outputXSLFile attribute,
 * and offers the OUTPUT and XML template styles with OUTPUT as the default.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.ui.wizards.AdapterTemplateWizard.AdapterTemplateStyle;

public class OutputAdapterTemplateWizardAction extends
		AbstractAdapterTemplateWizardAction {
	@Override
	protected boolean isAvailable(IPluginComponent unit) {
		final String tag = unit.getQName().getQualifiedName();
		return "RequestResponse".equals(tag);
	}

	@Override
	protected String getTitle() {
		return "Output Adapter Template Wizard";
	}

	@Override
	protected String getFileAttributeName() {
		return "outputXSLFile";
	}

	@Override
	protected AdapterTemplateStyle[] getAvailableTemplateStyles() {
		return new AdapterTemplateStyle[] { AdapterTemplateStyle.OUTPUT,
				AdapterTemplateStyle.XML };
	}

	@Override
	protected AdapterTemplateStyle getDefaultTemplateStyle() {
		return AdapterTemplateStyle.OUTPUT;
	}

	@Override
	protected String getAdapterTemplateElementsWizardPageDescription() {
		return "Choose the Classes and the Attributes beeing imported from the application";
	}

	@Override
	protected String getWebContentFileWizardPageDescription() {
		return "Specify the output transformation file to create";
	}

	@Override
	protected String[] getPageHelpIds() {
		// Help ids for the content-file, elements and style wizard pages.
		return new String[] {
				"com.cyderex.ide.ui.ChooseOutputWebContentFileWizardPage",
				"com.cyderex.ide.ui.ChooseOutputAdapterTemplateElementsWizardPage",
				"com.cyderex.ide.ui.ChooseOutputStyleWizardPage", };
	}
}
