/*
 * Carries the credentials of an earlier activation and the statistics choice into tryToActive for
 * the AUTO_REACTIVE step; no fields are read.
 */
package com.cyderex.commons.startup.commons.dialogs;

import com.cyderex.commons.startup.CredentialsInfo;

/** Activation again with the credentials stored by an earlier activation. */
public final class StartupWizardAutoReactivePagePart extends AbstractStartupWizardEndingPagePart {

	private final CredentialsInfo credentialsInfo;

	public StartupWizardAutoReactivePagePart(CredentialsInfo credentialsInfo, boolean collectUsageStatistics) {
		super(collectUsageStatistics);
		this.credentialsInfo = credentialsInfo;
	}

	public CredentialsInfo getCredentialsInfo() {
		return credentialsInfo;
	}
}
