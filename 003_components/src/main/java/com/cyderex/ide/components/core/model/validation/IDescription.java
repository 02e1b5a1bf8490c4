/*
 * Validation element type for a description; it declares no members of its own.
 */
package com.cyderex.ide.components.core.model.validation;

public interface IDescription extends IValidationElement {

}
