/*
 * Provides the WebML model-documentation settings: a singleton factory publishes a fixed list of
 * custom boolean preferences and creates settings objects tied to the WebML generation-mode
 * factory. The list is built on first request and kept in a static field, so every settings object
 * created here receives the same unmodifiable list through INSTANCE.
 */
package com.cyderex.ide.core.modeldoc;

import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.ui.modeldoc.DefaultGenerationSettings;
import com.cyderex.commons.mf.ui.modeldoc.IGenerationSettingsFactory;
import com.cyderex.ide.core.modeldoc.modes.WebMLGenerationModeKindFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WebMLGenerationSettingsFactory implements IGenerationSettingsFactory {

	/**
	 * Each of the three WebML preferences declared here defaults to false, so layout, Ajax and
	 * mapping properties are left out unless switched on.
	 */
	public static final GenerationSettings.CustomBooleanPref GENERATE_LAYOUT = new GenerationSettings.CustomBooleanPref(
			"GENERATE_LAYOUT", "Include layout properties", false);

	public static final GenerationSettings.CustomBooleanPref GENERATE_AJAX = new GenerationSettings.CustomBooleanPref(
			"GENERATE_AJAX", "Include Ajax properties", false);

	public static final GenerationSettings.CustomBooleanPref GENERATE_MAPPING = new GenerationSettings.CustomBooleanPref(
			"GENERATE_MAPPING", "Include mapping properties", false);

	/**
	 * Stays null until doGetCustomBooleanPrefList first runs, then holds the cached unmodifiable
	 * list.
	 */
	private static List<GenerationSettings.CustomBooleanPref> CUSTOM_BOOLEAN_PREF_LIST = null;

	private static final List<GenerationSettings.CustomBooleanPref> doGetCustomBooleanPrefList() {
		// The static field is read once into a local, so the value checked for null is the value
		// returned.
		List<GenerationSettings.CustomBooleanPref> customBooleanPrefList = CUSTOM_BOOLEAN_PREF_LIST;
		if (customBooleanPrefList == null) {
			List<GenerationSettings.CustomBooleanPref> customBooleanPrefListTemp = new ArrayList<GenerationSettings.CustomBooleanPref>();
			// The insertion order is the order callers see: GENERATE_DIAGRAMS and
			// GENERATE_APPENDIX first, then the three prefs declared above.
			customBooleanPrefListTemp.add(GENERATE_DIAGRAMS);
			customBooleanPrefListTemp.add(GENERATE_APPENDIX);
			customBooleanPrefListTemp.add(GENERATE_LAYOUT);
			customBooleanPrefListTemp.add(GENERATE_AJAX);
			customBooleanPrefListTemp.add(GENERATE_MAPPING);
			customBooleanPrefList = Collections.unmodifiableList(customBooleanPrefListTemp);
			CUSTOM_BOOLEAN_PREF_LIST = customBooleanPrefList;
		}
		return customBooleanPrefList;
	}

	public static final IGenerationSettingsFactory INSTANCE = new WebMLGenerationSettingsFactory();

	private WebMLGenerationSettingsFactory() {
		super();
	}

	public List<GenerationSettings.CustomBooleanPref> getCustomBooleanPrefList() {
		return doGetCustomBooleanPrefList();
	}

	private static class WebMLGenerationSettings extends DefaultGenerationSettings {

		public WebMLGenerationSettings(boolean bulk) {
			// The preference list comes from the static cache, so every settings object shares one
			// list instance.
			super(WebMLGenerationModeKindFactory.INSTANCE, 1200,
					WebMLGenerationSettingsFactory.INSTANCE.getCustomBooleanPrefList(), "webml",
					"CydeRexDocStyle", bulk);
		}
	}

	/**
	 * Builds a new settings object on each call and passes bulk through unchanged.
	 */
	public final DefaultGenerationSettings createEmptySettings(boolean bulk) {
		return new WebMLGenerationSettings(bulk);
	}
}
