package com.cyderex.commons.startup.commons.dialogs;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;

/** A notification asking to choose the web browser; its link opens the browser preferences. */
public class CydeRexSetBrowserPopup extends CydeRexUpgradePopup {

	private static final String BROWSER_PREFERENCE_PAGE = "org.eclipse.ui.browser.preferencePage";

	public CydeRexSetBrowserPopup(Shell parent, String title, String message) {
		super(parent, title, message);
	}

	@Override
	protected void linkActivated() {
		PreferencesUtil.createPreferenceDialogOn(getParentShell(), BROWSER_PREFERENCE_PAGE, null, null).open();
	}
}
