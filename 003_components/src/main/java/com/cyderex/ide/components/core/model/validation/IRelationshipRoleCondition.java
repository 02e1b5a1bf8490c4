/*
 * Declares the relationship-role condition as a memberless sub-element type.
 */
package com.cyderex.ide.components.core.model.validation;

public interface IRelationshipRoleCondition extends ISubElement {
}
