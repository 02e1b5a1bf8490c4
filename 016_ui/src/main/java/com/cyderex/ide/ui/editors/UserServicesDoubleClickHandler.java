/*
 * Opens the user services configuration when that node is double-clicked in the content outline,
 * by running ConfigureUserServicesAction on the active graph editor with the node's model.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.IMFDoubleClickHandler;
import com.cyderex.ide.model.IUserServices;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.actions.ConfigureUserServicesAction;

import org.eclipse.gef.TreeEditPart;

/**
 * Handle double click on content outline for user services
 */
public final class UserServicesDoubleClickHandler implements IMFDoubleClickHandler.IMFTreeNodeDoubleClickHandler {

	@Override
	public boolean handleDoubleClick(TreeEditPart treeEditPart, IMFDoubleClickHandler.ITreeNodeRequest request) {
		try {
			// The cast assumes the node's model is an IUserServices; a ClassCastException is
			// caught below and only logged.
			final IUserServices userServices = (IUserServices)treeEditPart.getModel();
			ConfigureUserServicesAction action = new ConfigureUserServicesAction(MFUIPlugin.getActiveGraphEditor());
			action.setUserServices(userServices);
			if(action.isEnabled()) {
				action.run();
			}
		} catch (Exception e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
		}
		// Returns true even when the action was disabled or failed.
		return true;
	}

}
