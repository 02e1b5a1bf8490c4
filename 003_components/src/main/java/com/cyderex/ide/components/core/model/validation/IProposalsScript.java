/*
 * Validation element type for a proposals script; it declares no members of its own.
 */
package com.cyderex.ide.components.core.model.validation;

public interface IProposalsScript extends IValidationElement {

}
