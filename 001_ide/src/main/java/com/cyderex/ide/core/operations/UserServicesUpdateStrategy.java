/*
 * When the user class or the attribute list of user services is about to change, it requests a
 * post-update of all services elements. Other attribute changes trigger nothing here.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IUserServices;

public final class UserServicesUpdateStrategy extends
		AbstractWebMLUpdateStrategy<IUserServices> {

	@Override public void aboutToSetAttribute(IUserServices userServices, String name, String value, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		IMFRootElement rootElem = updater.getRootElement();
		if ("userClass".equals(name) || "attributes".equals(name)) {
			prepareToPostUpdateAllServicesElements(updater, rootElem, getClass(), debugInfo);
		}
	}
}
