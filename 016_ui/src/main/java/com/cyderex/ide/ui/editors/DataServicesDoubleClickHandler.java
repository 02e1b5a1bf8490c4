/*
 * Runs the services configuration action for a data services node when it is double-clicked, bound
 * to the active graph editor. A disabled action is not run, and any exception is logged to this UI
 * plugin's bundle rather than raised. True is returned in every case, so the event always counts
 * as handled.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.IMFDoubleClickHandler;
import com.cyderex.ide.model.IDataServices;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.actions.ServicesConfigurationAction;

import org.eclipse.gef.TreeEditPart;

public final class DataServicesDoubleClickHandler implements IMFDoubleClickHandler.IMFTreeNodeDoubleClickHandler {

  public boolean handleDoubleClick(TreeEditPart editPart,
      IMFDoubleClickHandler.ITreeNodeRequest request) {
    try {
      IDataServices dataServices = (IDataServices) editPart.getModel();
      ServicesConfigurationAction action = new ServicesConfigurationAction(MFUIPlugin.getActiveGraphEditor());
      action.setDataServices(dataServices);
      if (!action.isEnabled()) {
        return true;
      }
      action.run();
    } catch (Exception exception) {
      Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
    }
    return true;
  }

}
