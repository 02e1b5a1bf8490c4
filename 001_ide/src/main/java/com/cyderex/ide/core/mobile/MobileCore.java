package com.cyderex.ide.core.mobile;

/**
 * Single instance, created lazily on the first getDefault call.
 */
public final class MobileCore {

	public static final MobileCore getDefault() {
		if (instance == null) {
			instance = new MobileCore();
		}
		return instance;
	}

	private MobileCore() {
	}

	private static MobileCore instance;

}
