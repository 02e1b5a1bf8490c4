/*
 * Queues follow-up work for service method edits. Deleting a method schedules a post-update of its
 * parent service role. Setting customBehaviour to any value other than "true", including null,
 * clears the method's definition.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IServiceMethod;

public final class ServiceMethodUpdateStrategy extends AbstractWebMLUpdateStrategy<IServiceMethod> {

	@Override
	public final void aboutToDelete(IServiceMethod sMethod, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo info) {
		updater.prepareToPostUpdate(sMethod.getParentServiceRole(), getClass(), info);
	}

	@Override
	public void aboutToSetAttribute(IServiceMethod elem, String attName, String attValue, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo info) {
		if ("customBehaviour".equals(attName) && !"true".equals(attValue)) {
			updater.prepareToSetAttribute(elem, "definition", null, getClass(), info);
		}
	}

}
