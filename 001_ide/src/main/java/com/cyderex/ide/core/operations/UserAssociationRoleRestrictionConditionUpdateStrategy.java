/*
 * Reacts to attribute changes on a role restriction condition by scheduling a post-update for that
 * element. Additions and deletions trigger nothing.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IUserAssociationRoleRestrictionCondition;

public final class UserAssociationRoleRestrictionConditionUpdateStrategy extends
		AbstractInteractionElementUpdateStrategy<IUserAssociationRoleRestrictionCondition> {

	@Override
	void doAdded(IUserAssociationRoleRestrictionCondition elem, MFUpdater ctx, MFUpdater.MFUpdaterDebugInfo debugInfo) {
	}
	
	@Override
	void doAboutToSetAttribute(IUserAssociationRoleRestrictionCondition elem, String attrName, String attrValue, 
			MFUpdater ctx, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		// Every attribute schedules the post-update, not only role; getClass() is passed as the
		// source of the request.
		ctx.prepareToPostUpdate(elem, getClass(), debugInfo);
	}

	@Override
	void doAboutToDelete(IUserAssociationRoleRestrictionCondition elem, MFUpdater ctx, MFUpdater.MFUpdaterDebugInfo debugInfo) {
	}

}
