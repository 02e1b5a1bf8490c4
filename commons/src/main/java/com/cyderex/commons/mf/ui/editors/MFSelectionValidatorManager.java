package com.cyderex.commons.mf.ui.editors;

/**
 * Switches of the selection handling shared by all editors: while the navigation location factory is disabled, a
 * selection change records no navigation history location (used while an editor changes its selection itself).
 */
public final class MFSelectionValidatorManager {

	private static final MFSelectionValidatorManager DEFAULT = new MFSelectionValidatorManager();

	private volatile boolean enabledNavigationLocationFactory = true;

	private MFSelectionValidatorManager() {
	}

	public static MFSelectionValidatorManager getDefault() {
		return DEFAULT;
	}

	public boolean isEnabledNavigationLocationFactory() {
		return enabledNavigationLocationFactory;
	}

	public void setEnabledNavigationLocationFactory(boolean enabled) {
		this.enabledNavigationLocationFactory = enabled;
	}
}
