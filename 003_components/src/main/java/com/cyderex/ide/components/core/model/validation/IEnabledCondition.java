/*
 * Validation element type for an enabled condition; it declares no members of its own.
 */
package com.cyderex.ide.components.core.model.validation;

public interface IEnabledCondition extends IValidationElement {

}
