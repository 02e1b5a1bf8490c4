package com.cyderex.commons.mf;

/**
 * Registers a model (element classes, factory, keys, functions...) in {@link MFRegistry}.
 */
public interface IMFInitializer {

	void init();
}
