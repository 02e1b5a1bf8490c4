package com.cyderex.commons.mf.ui;

import org.eclipse.core.runtime.Platform;

/** Debug channels of the MF UI; each is on when its .options entry (or system property) is true. */
public enum MFUIDebug {

	BROWSER_INTEGRATION("/debug/browserIntegration");

	private final String option;

	private MFUIDebug(String option) {
		this.option = MFUIPlugin.PLUGIN_ID + option;
	}

	public boolean isEnabled() {
		if (Boolean.getBoolean(option)) {
			return true;
		}
		try {
			return "true".equalsIgnoreCase(Platform.getDebugOption(option));
		} catch (RuntimeException e) {
			return false;
		}
	}

	public void debug(String format, Object... args) {
		if (isEnabled()) {
			System.out.println("[" + name() + "] " + (args.length == 0 ? format : String.format(format, args)));
		}
	}
}
