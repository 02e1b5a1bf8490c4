package com.cyderex.ide.deploy.ui.widget.enablers;

/**
 * The class for notification provider widgets enabler related to iOS platform.
 * 
 */
public final class NotificationProviderIOSPlatformEnabler extends
		AbstractNotificationProviderPlatformEnabler {

	public NotificationProviderIOSPlatformEnabler() {
		// Must equal the stored platform value exactly, including case.
		super("iOS");
	}

}
