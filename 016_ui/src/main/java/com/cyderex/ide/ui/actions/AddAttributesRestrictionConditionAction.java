/*
 * Condition action that passes the attributes restriction condition type to the
 * conditional-expression base, which supplies all of its behavior.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.model.IAttributesRestrictionCondition;

import org.eclipse.ui.IWorkbenchPart;

public final class AddAttributesRestrictionConditionAction
		extends
		AddConditionalExpressionConditionAction {

	public AddAttributesRestrictionConditionAction(IWorkbenchPart part) {
		super(part, IAttributesRestrictionCondition.class);
	}
}
