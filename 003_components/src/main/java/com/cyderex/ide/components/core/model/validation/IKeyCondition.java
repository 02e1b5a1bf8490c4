/*
 * Sub-element type for a key condition; it adds nothing to ISubElement and serves as a distinct
 * element kind.
 */
package com.cyderex.ide.components.core.model.validation;

public interface IKeyCondition extends ISubElement {

}
