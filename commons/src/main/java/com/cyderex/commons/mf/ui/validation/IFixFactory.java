package com.cyderex.commons.mf.ui.validation;

/**
 * Makes the fixes the checks offer.
 */
public interface IFixFactory {

	/** A fix applying fix to every element the XPath selects from the problem's element. */
	IFix<?> distributed(String xpath, IFix<?> fix);
}
