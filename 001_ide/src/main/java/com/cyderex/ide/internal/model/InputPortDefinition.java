/*
 * Wraps a DOM4J element as an input port definition in the model. The update and post-update
 * strategies are static and shared by every instance, so they hold no per-element state of their
 * own here. Child lists are read through relative queries on the wrapped element, the enclosing
 * generic module definition is found by climbing the parent chain, and outgoing parameter flows
 * are gathered by Flows.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.operations.PortDefinitionPostUpdateStrategy;
import com.cyderex.ide.core.operations.PortDefinitionUpdateStrategy;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPortDefinitionParameter;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.model.IWebComponent;

import java.util.Collection;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public final class InputPortDefinition extends WebMLElement implements IInputPortDefinition {

  public static final QName QNAME = getQName("InputPortDefinition");

  private static final Class<IInputPortDefinition> PUBLIC_TYPE = IInputPortDefinition.class;

  /**
   * Shared by all instances of this class because it is static and final.
   */
  private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new PortDefinitionUpdateStrategy();

  private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new PortDefinitionPostUpdateStrategy();

  public InputPortDefinition(Element elem, String modelId) {
    super(elem, modelId);
  }

  public final IMFUpdateStrategy<?> getUpdateStrategy() {
    return InputPortDefinition.UPDATE_STRATEGY;
  }

  public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
    return InputPortDefinition.POST_UPDATE_STRATEGY;
  }

  public final Class<IInputPortDefinition> getPublicType() {
    return InputPortDefinition.PUBLIC_TYPE;
  }

  /**
   * Fixed to CHAIN for every input port definition, whatever the element's attributes say.
   */
  public final IWebComponent.Usage getUsage() {
    return IWebComponent.Usage.CHAIN;
  }

  public final List<IPortDefinitionParameter> getPortDefinitionParameterList() {
    return selectElements("PortDefinitionParameter", null);
  }

  /**
   * Walks up from the direct parent one ancestor at a time and returns the first one that is a
   * generic module definition. It returns null when the root is passed without finding one, for
   * example when the port definition has no module above it.
   */
  public final IGenericModuleDefinition<?> getParentGenericModuleDefinition() {
    for (IMFElement parent = getParentElement(); parent != null; parent = parent.getParentElement()) {
      if (parent instanceof IGenericModuleDefinition<?>) {
        return (IGenericModuleDefinition<?>) parent;
      }
    }
    return null;
  }

  public final List<INavigationFlow> getOutgoingNavigationFlowList() {
    return selectElements("NavigationFlow", null);
  }

  public final List<IDataFlow> getOutgoingDataFlowList() {
    return selectElements("DataFlow", null);
  }

  public final List<ISuccessFlow> getOutgoingSuccessFlowList() {
    return selectElements("SuccessFlow", null);
  }

  public final Collection<? extends IParameterFlow> getOutgoingParameterFlowList() {
    return Flows.getOutgoingFlowsPhysically(this);
  }

}
