/*
 * Models a success port of an action definition: an element that flows point at, which knows its
 * enclosing definition, its parameters and the flows arriving at it. The enclosing definition is
 * found by walking up through the parents until an IGenericModuleDefinition appears. Both
 * isDefault and getParentActionDefinition rely on that walk. Incoming data, success and error
 * flows come from XPath key lookups on this element's id, so they depend on those keys being
 * defined for the document. Parameter flows come from Flows, and the update strategies are static
 * instances of the general port-definition strategies.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.operations.PortDefinitionPostUpdateStrategy;
import com.cyderex.ide.core.operations.PortDefinitionUpdateStrategy;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPortDefinitionParameter;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.model.ISuccessPortDefinition;
import com.cyderex.ide.model.IWebComponent;

import java.util.Collection;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/** SuccessPortDefinition model element implementation. */
public final class SuccessPortDefinition extends WebMLElement
    implements ISuccessPortDefinition {

  /** QName of this element. */
  public static final QName QNAME
      = getQName("SuccessPortDefinition");

  /** Public type of this element. */
  private static final Class<ISuccessPortDefinition> PUBLIC_TYPE
      = ISuccessPortDefinition.class;

  /** Update strategy. */
  private static final IMFUpdateStrategy<?> UPDATE_STRATEGY
      = new PortDefinitionUpdateStrategy();

  /** Post update strategy. */
  private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY
      = new PortDefinitionPostUpdateStrategy();

  /**
   * Constructor.
   *
   * @param elem   DOM element.
   * @param modelId model identifier.
   */
  public SuccessPortDefinition(Element elem, String modelId) {
    // The superclass keeps the DOM element and model identifier that every lookup below reads.
    super(elem, modelId);
  }

  /**
   * {@inheritDoc}
   *
   * @see IMFElement#getUpdateStrategy()
   */
  public final IMFUpdateStrategy<?> getUpdateStrategy() {
    // The strategy is static and is the generic port-definition one, so it is shared by every
    // instance.
    return UPDATE_STRATEGY;
  }

  /**
   * {@inheritDoc}
   *
   * @see IMFElement#getPostUpdateStrategy()
   */
  public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
    return POST_UPDATE_STRATEGY;
  }

  /**
   * {@inheritDoc}
   *
   * @see IWebMLElement#getPublicType()
   */
  @Override
  public final Class<ISuccessPortDefinition> getPublicType() {
    return PUBLIC_TYPE;
  }

  /**
   * {@inheritDoc}
   *
   * @see ISuccessPortDefinition#getUsage()
   */
  @Override
  public final IWebComponent.Usage getUsage() {
    // Every success port reports CHAIN usage, whatever its DOM content.
    return IWebComponent.Usage.CHAIN;
  }

  /**
   * {@inheritDoc}
   *
   * @see ISuccessPortDefinition#isDefault()
   */
  @Override
  public final boolean isDefault() {
    // Reuses the ancestor walk, so a port outside any module definition is never the default.
    IActionDefinition actionDefinition
        = getParentGenericModuleDefinition();
    // The comparison is by identity (==), so the definition's default port must be this very
    // object, not another wrapper of the same DOM element.
    if (actionDefinition != null
        && actionDefinition.getDefaultSuccessPortDefinition() == this) {
      return true;
    }
    // Reached when there is no enclosing definition or when another port is the default.
    return false;
  }

  /**
   * {@inheritDoc}
   *
   * @see ISuccessPortDefinition#getParentActionDefinition()
   */
  @Override
  public final IActionDefinition getParentActionDefinition() {
    // Same result as getParentGenericModuleDefinition, exposed under the action-definition name.
    return getParentGenericModuleDefinition();
  }

  /**
   * {@inheritDoc}
   *
   * @see ISuccessPortDefinition#getPortDefinitionParameterList()
   */
  @Override
  public final List<IPortDefinitionParameter> getPortDefinitionParameterList() {
    // Only PortDefinitionParameter elements that are direct children are returned.
    return selectElements(
        "PortDefinitionParameter", null);
  }

  /**
   * {@inheritDoc}
   *
   * @see ISuccessPortDefinition#getParentGenericModuleDefinition()
   */
  @Override
  public final IActionDefinition getParentGenericModuleDefinition() {
    // The walk starts at the parent, so this element itself is never a candidate.
    IMFElement e = getParentElement();
    // The walk stops at the first ancestor that is an IGenericModuleDefinition, or at null once it
    // passes the root. For example, with port → container → definition, the loop steps once from
    // the container to the definition.
    while (e != null && !(e instanceof IGenericModuleDefinition)) {
      e = e.getParentElement();
    }
    // The found definition is cast to IActionDefinition, and any other kind of module definition
    // throws ClassCastException. When no ancestor matches, e is null and null is returned.
    return (IActionDefinition) e;
  }

  /**
   * {@inheritDoc}
   *
   * @see ISuccessPortDefinition#getIncomingDataFlowList()
   */
  @Override
  public final List<IDataFlow> getIncomingDataFlowList() {
    // The variable set is built for this element, so $id evaluates to this port's id attribute.
    MFElement.XPathVariableSet vars = new MFElement.XPathVariableSet(this);
    // $id is bound to the XPath @id, which is evaluated against this element below.
    vars.addVariable("id", "@id");

    // The document key incomingDataFlows maps a port id to the data flows arriving at it, so this
    // is an index lookup rather than a scan.
    return selectElements(
        "key('incomingDataFlows', $id)", vars.evaluate(this));

  }

  /**
   * {@inheritDoc}
   *
   * @see ISuccessPortDefinition#getIncomingSuccessFlowList()
   */
  @Override
  public final List<ISuccessFlow> getIncomingSuccessFlowList() {
    // Same id binding as for data flows, used here against the success-flow key.
    MFElement.XPathVariableSet vars = new MFElement.XPathVariableSet(this);
    vars.addVariable("id", "@id");

    // Looks up the incomingSuccessFlows key with this port's id.
    return selectElements(
        "key('incomingSuccessFlows',$id)", vars.evaluate(this));

  }

  /**
   * {@inheritDoc}
   *
   * @see ISuccessPortDefinition#getIncomingErrorFlowList()
   */
  @Override
  public final List<IErrorFlow> getIncomingErrorFlowList() {
    // Same id binding again, used here for error flows.
    MFElement.XPathVariableSet vars = new MFElement.XPathVariableSet(this);
    vars.addVariable("id", "@id");

    // Looks up the incomingErrorFlows key with this port's id.
    return selectElements(
        "key('incomingErrorFlows',$id)", vars.evaluate(this));
  }

  /**
   * {@inheritDoc}
   *
   * @see ISuccessPortDefinition#getIncomingParameterFlowList()
   */
  @Override
  public final Collection<? extends IParameterFlow> getIncomingParameterFlowList() {
    // Parameter flows have no key lookup here; Flows computes them with this port as the target.
    return Flows.getIncomingFlowsPhysically(this);
  }
}
