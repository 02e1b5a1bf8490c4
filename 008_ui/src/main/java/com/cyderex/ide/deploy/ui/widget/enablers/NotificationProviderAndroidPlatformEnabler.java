package com.cyderex.ide.deploy.ui.widget.enablers;

/**
 * The class for notification provider widgets enabler related to android
 * platform.
 * 
 */
public final class NotificationProviderAndroidPlatformEnabler extends
		AbstractNotificationProviderPlatformEnabler {

	public NotificationProviderAndroidPlatformEnabler() {
		// Must equal the stored platform value exactly, including case.
		super("Android");
	}
}
