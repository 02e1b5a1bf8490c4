/*
 * Base of all validation property types, giving each one its description and enabled-condition
 * text.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.annotations.XPath;

public interface IValidationProperty extends IValidationElement {

	/**
	 * Relative paths: the text of this property's own Description and EnabledCondition children.
	 */
	@XPath("Description")
	public String getDescriptionText();

	@XPath("EnabledCondition")
	public String getEnabledConditionText();
}
