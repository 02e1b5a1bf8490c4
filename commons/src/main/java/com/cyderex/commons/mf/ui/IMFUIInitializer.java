package com.cyderex.commons.mf.ui;

/**
 * Registers a model's UI pieces (palette preferences, id provider, comparators) in MFUIRegistry.
 * Contributed through the extension point com.cyderex.commons.mf.ui.uiInitializers and run once
 * when what it registers is first asked for (MFUIPlugin.runUIInitializers).
 */
public interface IMFUIInitializer {

	void init();
}
