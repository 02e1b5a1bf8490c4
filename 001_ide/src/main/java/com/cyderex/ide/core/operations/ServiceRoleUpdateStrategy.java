/*
 * Deleting a service role schedules a post-update, under this strategy's class, of the service
 * class that contains the role.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IServiceRole;

public final class ServiceRoleUpdateStrategy extends AbstractWebMLUpdateStrategy<IServiceRole> {

	/*--[ public methods ]-----------------------------------------*/

	@Override
	public final void aboutToDelete(IServiceRole sRole, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo info) {
		updater.prepareToPostUpdate(sRole.getParentServiceClass(), getClass(), info);
	}

}
