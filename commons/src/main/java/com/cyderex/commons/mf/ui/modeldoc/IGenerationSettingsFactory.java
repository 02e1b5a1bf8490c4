package com.cyderex.commons.mf.ui.modeldoc;

import com.cyderex.commons.mf.modeldoc.GenerationSettings;

import java.util.List;

/**
 * Makes the generation settings of a model kind, with the options (custom boolean preferences)
 * the documentation dialog offers.
 */
public interface IGenerationSettingsFactory {

	GenerationSettings.CustomBooleanPref GENERATE_DIAGRAMS = new GenerationSettings.CustomBooleanPref(
			"GENERATE_DIAGRAMS", "Include diagrams", true);

	GenerationSettings.CustomBooleanPref GENERATE_APPENDIX = new GenerationSettings.CustomBooleanPref(
			"GENERATE_APPENDIX", "Include appendix", false);

	/** The options, in the order they are offered. */
	List<GenerationSettings.CustomBooleanPref> getCustomBooleanPrefList();

	/** New settings holding the defaults; bulk when several projects are documented at once. */
	DefaultGenerationSettings createEmptySettings(boolean bulk);
}
