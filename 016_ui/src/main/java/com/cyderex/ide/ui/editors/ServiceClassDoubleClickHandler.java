/*
 * Handles a double click on a service class tree node by running the permissions configuration
 * action for that class in the active graph editor. The action runs only if it reports itself
 * enabled, and any failure is logged rather than thrown.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.IMFDoubleClickHandler;
import com.cyderex.ide.model.IServiceClass;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.actions.PermissionsConfigurationAction;

import org.eclipse.gef.TreeEditPart;

public final class ServiceClassDoubleClickHandler
        implements
            IMFDoubleClickHandler.IMFTreeNodeDoubleClickHandler {
    // ignore param
    @Override
    public boolean handleDoubleClick(final TreeEditPart editPart,
            final IMFDoubleClickHandler.ITreeNodeRequest request) {
        try {
            // get model
            IServiceClass serviceClass = (IServiceClass) editPart.getModel();
            // get action
            PermissionsConfigurationAction action = new PermissionsConfigurationAction(
                    MFUIPlugin.getActiveGraphEditor());
            action.setServiceClass(serviceClass);

            // run action
            if (action.isEnabled()) {
                action.run();
            }
        } catch (Exception ex) {
            Logs.logError(ex, WRUIPlugin.getDefault().getBundle());
        }
        // The click is reported as handled in every case, even when the action was disabled or an
        // exception was logged.
        return true;
    }
}
