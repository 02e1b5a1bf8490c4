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

	/** Removes from the attribute the ids of elements that do not exist. */
	IFix<?> removeInvalidReferenceTokens(String description, String attribute);
}
