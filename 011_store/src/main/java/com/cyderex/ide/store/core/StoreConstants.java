/*
 * Holds the project nature ID strings for web, mobile and BPM projects, shared as constants
 * through an interface.
 */
package com.cyderex.ide.store.core;

public interface StoreConstants {
	public static final String WEB_PROJECT_NATURE_ID = "com.cyderex.ide.wrprojectnature";
	public static final String MOBILE_PROJECT_NATURE_ID = "com.cyderex.ide.MobileNature";
	public static final String BPM_PROJECT_NATURE_ID = "com.cyderex.bpm.businessmodelingnature";
}
