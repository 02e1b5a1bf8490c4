/*
 * Refreshes the definitions outline, taking its node and flow types from DefinitionsEditorConfigs.
 * After the shared steps it refreshes the module and action definition bags when any module or
 * action definition changes, and the old and new targets of changed default, contentPage and
 * loginDefinition references. It also refreshes parents of custom link propagations whose children
 * changed.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.MFRefreshHandler;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.IDefaultElementReference;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.editors.DefinitionsEditorConfigs;

import java.util.Set;

import org.eclipse.gef.EditPart;

public final class DefinitionsOutlineRefreshStrategy extends
    AbstractCydeRexViewOutlineRefreshStrategy {

  @Override
  protected void doRefreshOutline(MFElementChangedEvent event,
      MFRefreshHandler<Object, EditPart> refresher) {
    // Runs the shared steps first, then the definitions-specific ones.
    super.doRefreshOutline(event, refresher);
    doRefresh3(event, refresher);
  }

  public static void doRefresh3(MFElementChangedEvent event,
      MFRefreshHandler<Object, ? extends EditPart> refresher) {
    // A delta on any of these five types refreshes both definition bags of every root. Each root
    // is cast to IWebProject, so a root of another type throws a ClassCastException.
    if (event.hasDeltas(IModuleView.class) || event.hasDeltas(IModulePackage.class)
        || event.hasDeltas(IContentModuleDefinition.class) || event.hasDeltas(IHybridModuleDefinition.class)
        || event.hasDeltas(IActionDefinition.class)) {
      for (IMFRootElement root : event.getRootElements()) {        
        IWebProject webProject = (IWebProject) root;
        refresher.prepareToRefresh(webProject.getModuleDefinitionsBag());
        refresher.prepareToRefresh(webProject.getActionDefinitionsBag());
      }
    }
    // Only IDefaultElementReference deltas count. The previously referenced element and the newly
    // referenced one are both refreshed.
    for (IMFElementDelta delta : event.getDeltasByAttributeName("default")) {
      IMFElement element = delta.getElement();
      if (!(element instanceof IDefaultElementReference)) {
        continue;
      }
      IMFRootElement rootElement = delta.getRootElement();
      refresher.prepareToRefresh(rootElement.getElementById(delta.getOldAttributeValue("default")));
      refresher.prepareToRefresh(rootElement.getElementById(element.valueOf("@"
          + "default")));
    }
    // A hybrid module definition pointing at a different content page refreshes the old page and
    // the new one.
    for (IMFElementDelta delta : event.getDeltasByAttributeName("contentPage")) {
        IMFElement element = delta.getElement();
        if (!(element instanceof IHybridModuleDefinition)) {
          continue;
        }
        IMFRootElement rootElement = delta.getRootElement();        
        refresher.prepareToRefresh(rootElement.getElementById(delta.getOldAttributeValue("contentPage")));
        refresher.prepareToRefresh(rootElement.getElementById(delta.getElement()
            .valueOf("@" + "contentPage")));
      }
    // Same handling as in the application view strategy: both login definitions and the actions
    // keyed to each of them.
    for (IMFElementDelta delta : event.getDeltasByAttributeName("loginDefinition")) {
      IMFElement element = delta.getElement();
      if (!(element instanceof IWebModel)) {
        continue;
      }
      
      IMFRootElement rootElement = delta.getRootElement();
      String oldLoginDefintionId = delta.getOldAttributeValue("loginDefinition");
      String newLoginDefintionId = element.valueOf("@" + "loginDefinition");
      
      //old and new login definitions
      refresher.prepareToRefresh(rootElement.getElementById(oldLoginDefintionId));
      refresher.prepareToRefresh(rootElement.getElementById(newLoginDefintionId));
      
      //actions using oldLoginDefinition
      refresher.prepareToRefresh(element.selectElements("key('actionsByDefinition','" + oldLoginDefintionId + "')"));
      //actions using newLoginDefinition
      refresher.prepareToRefresh(element.selectElements("key('actionsByDefinition','" + newLoginDefintionId + "')"));
    }
    // Runs last and on every event, whether or not any of the checks above matched.
    refresher.prepareToRefreshAllParentsDueStructureChanges(ICustomLinkPropagations.class, event);
  }

  /**
   * The config map's key set is cast through a raw Set to the flow type. The cast is unchecked.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  protected Set<Class<? extends IParameterFlow>> computeParameterFlowPublicTypes() {
    return (Set<Class<? extends IParameterFlow>>) (Set) DefinitionsEditorConfigs.CONNECTION_CONFIGS.keySet();
  }

  @Override
  protected Set<Class<? extends IMFElement>> computeNodePublicTypes() {
    return DefinitionsEditorConfigs.TREE_NODE_CONFIGS.keySet();
  }

}
