/*
 * Refreshes the application view outline, taking its node and flow types from
 * AppViewEditorConfigs. After the shared steps it refreshes elements whose references changed
 * through the home, login and loginDefinition attributes.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.MFRefreshHandler;
import com.cyderex.ide.model.IHomeViewElementReference;
import com.cyderex.ide.model.ILoginPanelReference;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.ui.editors.AppViewEditorConfigs;

import java.util.Set;

import org.eclipse.gef.EditPart;

public final class AppViewOutlineRefreshStrategy extends AbstractCydeRexViewOutlineRefreshStrategy {

  @Override
  protected void doRefreshOutline(MFElementChangedEvent event,
      MFRefreshHandler<Object, EditPart> refresher) {
    // The shared type, binding and definition refreshes run before the reference-specific ones.
    super.doRefreshOutline(event, refresher);

    doRefresh3(event, refresher);
  }

  /**
   * For each reference attribute, both the old and the new target are looked up by id and
   * refreshed, so the element losing the reference and the one gaining it both redraw. For
   * example, home changing from v1 to v2 queues getElementById("v1") and getElementById("v2"). It
   * is static and takes a wildcard handler so it can be reused.
   */
  public static void doRefresh3(MFElementChangedEvent event,
      MFRefreshHandler<Object, ? extends EditPart> refresher) {
    for (IMFElementDelta delta : event.getDeltasByAttributeName("home")) {
      IMFElement element = delta.getElement();
      // Deltas for the same attribute name on other element types are ignored.
      if (!(element instanceof IHomeViewElementReference)) {
        continue;
      }
      IMFRootElement rootElement = delta.getRootElement();
      refresher.prepareToRefresh(rootElement.getElementById(delta.getOldAttributeValue("home")));
      refresher.prepareToRefresh(rootElement.getElementById(element.valueOf("@"
          + "home")));
    }
    for (IMFElementDelta delta : event.getDeltasByAttributeName("login")) {
      IMFElement element = delta.getElement();
      if (!(element instanceof ILoginPanelReference)) {
        continue;
      }
      IMFRootElement rootElement = delta.getRootElement();
      refresher.prepareToRefresh(rootElement.getElementById(delta.getOldAttributeValue("login")));
      refresher.prepareToRefresh(rootElement.getElementById(element.valueOf("@"
          + "login")));
    }
    // Besides the old and new login definitions, actions found through the actionsByDefinition key
    // for each id are refreshed. That lookup runs on the changed element, not on the root.
    for (IMFElementDelta delta : event.getDeltasByAttributeName("loginDefinition")) {
      IMFElement element = delta.getElement();
      if (!(element instanceof IWebModel)) {
        continue;
      }
      IMFRootElement rootElement = delta.getRootElement();
      String oldLoginDefintionId = delta.getOldAttributeValue("loginDefinition");
      String newLoginDefintionId = element.valueOf("@" + "loginDefinition");

      // old and new login definitions
      refresher.prepareToRefresh(rootElement.getElementById(oldLoginDefintionId));
      refresher.prepareToRefresh(rootElement.getElementById(newLoginDefintionId));

      // actions using oldLoginDefinition
      refresher.prepareToRefresh(element.selectElements("key('actionsByDefinition','"
          + oldLoginDefintionId + "')"));
      // actions using newLoginDefinition
      refresher.prepareToRefresh(element.selectElements("key('actionsByDefinition','"
          + newLoginDefintionId + "')"));
    }
  }

  /**
   * The config map's key set has a different generic type, so it is cast through a raw Set. The
   * cast is unchecked.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  protected Set<Class<? extends IParameterFlow>> computeParameterFlowPublicTypes() {
    return (Set<Class<? extends IParameterFlow>>) (Set) AppViewEditorConfigs.CONNECTION_CONFIGS.keySet();
  }

  /**
   * The key set is returned as is. The base class copies it before adding types and sorting.
   */
  @Override
  protected Set<Class<? extends IMFElement>> computeNodePublicTypes() {
    return AppViewEditorConfigs.TREE_NODE_CONFIGS.keySet();
  }

}
