package com.cyderex.commons.mf.ui.validation;

import java.util.Collection;

/**
 * The fixes of model elements every model kind offers.
 */
public interface IMFFixFactory extends IFixFactory {

	IFix<?> removeElement(String description);

	IFix<?> changeAttribute(String description, String attribute, String value);

	IFix<?> removeAttribute(String description, String attribute);

	IFix<?> removeAttribute(String attribute);

	IFix<?> removeAttributeTokens(String description, String attribute, Collection<String> tokens);

	default IFix<?> removeAttributeTokens(String description, String attribute, String[] tokens) {
		return removeAttributeTokens(description, attribute, java.util.Arrays.asList(tokens));
	}

	/** Sets the attribute, described by its name and value. */
	default IFix<?> changeAttribute(String attribute, String value) {
		return changeAttribute("Set '" + attribute + "' to '" + value + "'", attribute, value);
	}

	/** Removes from the attribute the ids of elements that do not exist. */
	IFix<?> removeInvalidReferenceTokens(String description, String attribute);
}
