package com.cyderex.commons.startup.commons.dialogs;

/**
 * The answers of the activation wizard's last step, handed to
 * {@link StartupWizardPart#tryToActive(AbstractStartupWizardEndingPagePart)}.
 */
public abstract class AbstractStartupWizardEndingPagePart {

	private final boolean collectUsageStatistics;

	protected AbstractStartupWizardEndingPagePart(boolean collectUsageStatistics) {
		this.collectUsageStatistics = collectUsageStatistics;
	}

	/** Whether the user opted in to sending usage statistics. */
	public boolean isCollectUsageStatistics() {
		return collectUsageStatistics;
	}
}
