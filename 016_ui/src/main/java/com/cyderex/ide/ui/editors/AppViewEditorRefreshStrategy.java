/*
 * Refreshes the app view editor. The node and parameter-flow types it reacts to are the key sets
 * of the graph node and connection configs in AppViewEditorConfigs. Each refresh runs the
 * inherited handling and then the outline strategy's doRefresh3 on the same event and handler.
 * refreshTitle reports a change only when the element's name attribute changed.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.MFRefreshHandler;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.ui.viewers.AppViewOutlineRefreshStrategy;

import java.util.Set;

import org.eclipse.gef.GraphicalEditPart;

public final class AppViewEditorRefreshStrategy extends
    AbstractViewEditorRefreshStrategy {

  @Override
  @SuppressWarnings("unchecked")
  protected Set<Class<? extends IParameterFlow>> computeParameterFlowPublicTypes() {
    // The raw Set cast bridges the config map's key type to the declared return type.
    return (Set) AppViewEditorConfigs.CONNECTION_CONFIGS.keySet();
  }

  @Override
  @SuppressWarnings("unchecked")
  protected Set<Class<? extends IMFElement>> computeNodePublicTypes() {
    return (Set) AppViewEditorConfigs.GRAPH_NODE_CONFIGS.keySet();
  }

  @Override
  public void doRefresh(MFElementChangedEvent event, MFRefreshHandler<Object, GraphicalEditPart> handler) {
    super.doRefresh(event, handler);
    AppViewOutlineRefreshStrategy.doRefresh3(event, handler);
  }

  public final boolean refreshTitle(IMFElement elem, MFElementChangedEvent event) {
    IMFElementDelta elemDelta = event.getDelta(elem);
    if (elemDelta != null && elemDelta.isAttributeChanged("name")) {
      return true;
    } else {
      return false;
    }
  }
}
