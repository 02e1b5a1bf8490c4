/*
 * Validates one pattern configuration. Entries marked as the device default are skipped. The
 * parent must be a locale element. A non-empty pattern is then checked against its value type, and
 * the reported problem names the locale in readable English.
 */
package com.cyderex.ide.model.validation.mobile.checks;

import com.google.common.base.Strings;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.mobile.AbstractMobileCheck;
import com.cyderex.model.elements.LocaleElements;

import java.util.Locale;

import org.dom4j.Element;

public class PatternConfigurationsCheck extends AbstractMobileCheck {

    public PatternConfigurationsCheck() {
		super("PatternConfiguration");
	}

	@Override
    protected void doCheck(Element patternConfiguration) {
		// Only the exact string "true" skips the check; any other value, or no value, is
		// validated.
		if ("true".equals(patternConfiguration.attributeValue("deviceDefault"))) return;
		Element localeElement = patternConfiguration.getParent();
		if (!LocaleElements.is(localeElement)) {
			createProblem(StructureProblem.INVALID,
					"Expected locale element instead of %s", localeElement.getQualifiedName()).add();
			return;
		}
		String type = patternConfiguration.attributeValue("type");
		// A missing pattern defaults to "", so it is skipped just like an empty one.
		String pattern = patternConfiguration.attributeValue("pattern", "");
		if (!Strings.isNullOrEmpty(pattern) && !isValid(pattern, type)) {
			String localLabel = getLocaleLabel(localeElement);
			createProblem(
					StructureProblem.VALUE_INVALID,
					"Invalid %s pattern '%s' for locale '%s'", type, pattern, localLabel).add();
		}
	}

	/**
	 * Uses the JDK's English display names. For language "it" with country "IT" the label is
	 * "Italian [Italy]"; without a country, only "Italian" is shown.
	 */
	private static String getLocaleLabel(Element localeElement) {
		Locale locale = new Locale(
				localeElement.attributeValue("language", ""),
				localeElement.attributeValue("country", ""));
		String countryName = locale.getDisplayCountry(Locale.ENGLISH).equals("") ? "" :
			" [" + locale.getDisplayCountry(Locale.ENGLISH) + "]";
		return locale.getDisplayLanguage(Locale.ENGLISH) + countryName;
	}
	
	
	/**
	 * For the date and time types, the regex accepts a "u" only inside a quoted literal:
	 * "yyyy-MM-dd" and "'u'" pass, "uuuu" fails. Every other type, or no type, is accepted.
	 */
	private static boolean isValid(String pattern, String type) {
		/* TODO: apply regex */
		if ("timestamp".equals(type) || "time".equals(type) || "date".equals(type)) {
			// if it contains 'u', it must be within quotation marks
			return pattern.matches("^(?:'[^']+'|[^u])*$");
		} else if ("integer".equals(type) || "float".equals(type)) {
		} else if ("decimal".equals(type)) {
		}
		return true;
	}
}
