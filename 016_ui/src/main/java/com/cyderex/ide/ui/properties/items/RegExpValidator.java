package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.IPropertyValidator;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Validates a property representing a regular expression.
 *
 */
public class RegExpValidator implements IPropertyValidator {

	/**
	 * Validates a property.
	 * 
	 * @param commonValue
	 * @return String with message describing a validation problem or null if the
	 *         input is valid.
	 */
	public String validate(List<IMFElement> elements, IMFElement model,
			Object commonValue) {
		// RegEx is optional
		if (commonValue == null) {
			return null;
		}

		String regExp = commonValue.toString();
		// Whitespace-only input counts as no expression, the same as null.
		if (StringUtils.isBlank(regExp)) {
			return null;
		}

		try {
			// Compiled only to check the syntax; the Pattern is discarded.
			Pattern.compile(regExp);
		} catch (Exception e) {
			// Any compile failure becomes the message shown to the user instead of being thrown.
			return "Invalid regular expression: " + e.getMessage();
		}

		return null;
	}

}
