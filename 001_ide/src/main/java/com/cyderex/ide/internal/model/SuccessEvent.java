/*
 * Wraps a SuccessEvent DOM element as a boundary event of an action. It exposes the parent action,
 * the success port definition it refers to and the flows leaving it. The parent action is found
 * two levels up (event, then Events container, then action), and two other parent getters return
 * that same result. The definition is resolved from the id held in the definition attribute. Data
 * and success flows are read from the event's own child elements, while parameter flows are
 * gathered through Flows.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.operations.SuccessEventPostUpdateStrategy;
import com.cyderex.ide.core.operations.SuccessEventUpdateStrategy;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IBoundaryElementsContainer;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.ISuccessEvent;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.model.ISuccessPortDefinition;

import java.util.Collection;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/** SuccessEvent model element implementation. */
public final class SuccessEvent extends BoundaryEvent implements ISuccessEvent {

  /** QName of this element. */
  public static final QName QNAME = getQName("SuccessEvent");
  /** Public type of this element. */
  private static final Class<ISuccessEvent> PUBLIC_TYPE = ISuccessEvent.class;

  /** Update strategy. */
  private static final IMFUpdateStrategy<?> UPDATE_STRATEGY
      = new SuccessEventUpdateStrategy();

  /** Post update strategy. */
  private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY
      = new SuccessEventPostUpdateStrategy();

  /**
   * Constructor.
   *
   * @param elem   DOM element.
   * @param modelId model identifier.
   */
  public SuccessEvent(Element elem, String modelId) {
    // All DOM access goes through the superclass, which keeps the element and model identifier.
    super(elem, modelId);
  }

  /**
   * {@inheritDoc}
   *
   * @see IMFElement#getUpdateStrategy()
   */
  public final IMFUpdateStrategy<?> getUpdateStrategy() {
    // Each SuccessEvent returns the same static strategy instance.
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
  public final Class<ISuccessEvent> getPublicType() {
    return PUBLIC_TYPE;
  }

  /**
   * {@inheritDoc}
   *
   * @see IBoundaryEvent#getParentAction()
   */
  @Override
  public final IAction getParentAction() {
    // The direct parent is treated as the Events container, and the cast throws ClassCastException
    // if another type sits there.
    IEvents e = (IEvents) getParentElement();
    if (e == null) {
      // A detached event has no container, so it has no action either.
      return null;
    }

    // The container's own parent is the action, and a null parent passes through the cast as null.
    return (IAction) e.getParentElement();
  }

  @Override
  public final IAction getParentGenericModuleDefinitionReference() {
    // Delegates to getParentAction, so it yields null in the same cases.
    return getParentAction();
  }

  /**
   * {@inheritDoc}
   *
   * @see IBoundaryElement#getParentBoundaryElementsContainer()
   */
  @Override
  public final IBoundaryElementsContainer getParentBoundaryElementsContainer() {
    // The owning action also acts as the container of this boundary element.
    return getParentAction();
  }

  /**
   * {@inheritDoc}
   *
   * @see ISuccessEvent#getDefinitionIdRef()
   */
  @Override
  public final String getDefinitionIdRef() {
    // Reads the definition attribute, which stores the id of the referenced port definition.
    return valueOf("@definition");
  }

  /**
   * {@inheritDoc}
   *
   * @see ISuccessEvent#getDefinition()
   */
  @Override
  public final ISuccessPortDefinition getDefinition() {
    // The stored id is resolved through getElementById and cast, so an element of another type
    // under that id throws ClassCastException.
    return (ISuccessPortDefinition) getElementById(getDefinitionIdRef());
  }

  /**
   * {@inheritDoc}
   *
   * @see ISuccessEvent#getOutgoingDataFlowList()
   */
  @Override
  public final List<IDataFlow> getOutgoingDataFlowList() {
    // Only DataFlow elements nested directly inside the event count as its outgoing data flows.
    return selectElements("DataFlow", null);
  }

  /**
   * {@inheritDoc}
   *
   * @see ISuccessEvent#getOutgoingSuccessFlowList()
   */
  @Override
  public final List<ISuccessFlow> getOutgoingSuccessFlowList() {
    // Same rule as the data flows: only SuccessFlow children of this element are returned.
    return selectElements("SuccessFlow", null);
  }

  /**
   * {@inheritDoc}
   *
   * @see ISuccessEvent#getOutgoingParameterFlowList()
   */
  @Override
  public final Collection<? extends IParameterFlow> getOutgoingParameterFlowList() {
    // Parameter flows are not read from the event's children but computed by Flows, with this
    // event as the source.
    return Flows.getOutgoingFlowsPhysically(this);
  }
}
