package com.cyderex.commons.startup.commons.dialogs;

import com.cyderex.commons.startup.CredentialsInfo;

/** The last step of a professional activation: name, password and serial. */
public abstract class AbstractStartupWizardProfessionalEndingPagePart extends AbstractStartupWizardEndingPagePart {

	protected AbstractStartupWizardProfessionalEndingPagePart(boolean collectUsageStatistics) {
		super(collectUsageStatistics);
	}

	public abstract CredentialsInfo getCredentialsInfo();
}
