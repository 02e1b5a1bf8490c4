/*
 * Root of the validation element types, giving each element a path back to its rule.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelElement;
import com.cyderex.mf.core.annotations.XPath;

public interface IValidationElement extends IModelElement {
	/**
	 * Absolute path, so every element, however deep, reaches the same document root.
	 */
	@XPath("/ValidationRule")
	public IValidationRule getValidationRule();
}
