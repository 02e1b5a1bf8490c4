package com.cyderex.commons.startup.commons.dialogs;

import com.cyderex.commons.startup.CredentialsInfo;
import com.google.common.base.Strings;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/** The last step of a community activation: name and password, no serial. */
public abstract class AbstractStartupWizardCommunityEndingPagePart extends AbstractStartupWizardEndingPagePart {

	protected AbstractStartupWizardCommunityEndingPagePart(boolean collectUsageStatistics) {
		super(collectUsageStatistics);
	}

	protected abstract String getName();

	protected abstract String getPassword();

	/** The credentials entered; null, after telling the user on the shell, when one is missing. */
	public CredentialsInfo computeCredentialsInfo(Shell shell) {
		String name = Strings.nullToEmpty(getName()).trim();
		String password = Strings.nullToEmpty(getPassword());
		if (name.isEmpty() || password.isEmpty()) {
			MessageDialog.openError(shell, "Activation", "Please enter your user name and password.");
			return null;
		}
		return new CredentialsInfo(name, password, "");
	}
}
