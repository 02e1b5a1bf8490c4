/*
 * Conditional-expression condition add action specialised for
 * IUserAssociationRoleRestrictionCondition; the base class, given that model interface, does all
 * the work.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.model.IUserAssociationRoleRestrictionCondition;

import org.eclipse.ui.IWorkbenchPart;

public final class AddUserAssociationRoleRestrictionConditionAction extends AddConditionalExpressionConditionAction {
	
	public AddUserAssociationRoleRestrictionConditionAction( IWorkbenchPart part ) {
		super( part, IUserAssociationRoleRestrictionCondition.class );
	}

}
