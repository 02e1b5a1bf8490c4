/*
 * Sub-element type for an attributes condition; it adds nothing to ISubElement and serves as a
 * distinct element kind.
 */
package com.cyderex.ide.components.core.model.validation;

public interface IAttributesCondition extends ISubElement {

}
