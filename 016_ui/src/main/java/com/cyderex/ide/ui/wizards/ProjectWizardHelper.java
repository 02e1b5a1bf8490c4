/*
 * Builds the locale-dependent default values for a new project from the MODELING_LOCALE
 * preference. The map holds the locale's language and country, plus one PatternConfigurationInfo
 * for that locale under each of seven type keys.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.ide.core.PatternConfigurationInfo;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

final class ProjectWizardHelper {

	private ProjectWizardHelper() {
		super();
	}

	static final Map<String, Object> getLocaleValues() {
		Map<String, Object> values = new HashMap<String, Object>();
		String storedValue = WRUIPlugin.getDefault().getPreferenceStore().getString("MODELING_LOCALE");
		// A value split into exactly two parts gives language and country; for example, "it_IT"
		// gives "it" and "IT". One part, or three or more, gives the first part as the language
		// only, so "en_US_x" gives "en" and an empty country. A blank or empty value leaves
		// Locale(""), with an empty language and an empty country.
		String[] valuesArray = StringUtils.split(storedValue, "_");
		Locale locale = new Locale("");
		if(valuesArray != null && valuesArray.length == 2) {
			locale = new Locale(valuesArray[0], valuesArray[1]);
		} else if (valuesArray != null && valuesArray.length > 0) {
			locale = new Locale(valuesArray[0]);
		}
		values.put("language", locale.getLanguage());
		values.put("country", locale.getCountry());
		// The key equals the type name passed in, and every entry uses the same locale and the
		// same false flag.
		values.put("decimal", new PatternConfigurationInfo("decimal", locale, false));
		values.put("date", new PatternConfigurationInfo("date", locale, false));
		values.put("float", new PatternConfigurationInfo("float", locale, false));
		values.put("integer", new PatternConfigurationInfo("integer", locale, false));
		values.put("time", new PatternConfigurationInfo("time", locale, false));
		values.put("timestamp", new PatternConfigurationInfo("timestamp", locale, false));
		values.put("boolean", new PatternConfigurationInfo("boolean", locale, false));
		return values;
	}
}
