/*
 * Model wrapper for a jump event, a floating event whose flags are read from string attributes and
 * whose target landing event is looked up by id. Whether it is the home or default element is
 * decided by comparing it, by reference, with what its enclosing reference points at. Incoming
 * navigation and data flows are found through XPath keys bound to this element's id, while
 * incoming parameter flows are collected by Flows.
 */
package com.cyderex.ide.internal.model;

import com.google.common.base.Preconditions;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.JumpEventPostUpdateStrategy;
import com.cyderex.ide.core.operations.JumpEventUpdateStrategy;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IDefaultElementReference;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IHomeViewElementReference;
import com.cyderex.ide.model.IJumpBackEventParameter;
import com.cyderex.ide.model.IJumpEvent;
import com.cyderex.ide.model.ILandingEvent;
import com.cyderex.ide.model.ILandmarkElementsReference;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IParameterFlow;

import java.util.Collection;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public final class JumpEvent extends FloatingEvent implements IJumpEvent {

  public static final QName QNAME = getQName("JumpEvent");

  private static final Class<IJumpEvent> PUBLIC_TYPE = IJumpEvent.class;

  private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new JumpEventUpdateStrategy();

  private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new JumpEventPostUpdateStrategy();

  public JumpEvent(Element elem, String modelId) {
    super(elem, modelId);
  }

  public final IMFUpdateStrategy<?> getUpdateStrategy() {
    return JumpEvent.UPDATE_STRATEGY;
  }

  public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
    return JumpEvent.POST_UPDATE_STRATEGY;
  }

  public final Class<IJumpEvent> getPublicType() {
    return JumpEvent.PUBLIC_TYPE;
  }

  public final boolean isForward() {
    return !isBackward();
  }

  /**
   * True only for the exact value "true"; a missing attribute, "TRUE" or "yes" all count as
   * forward.
   */
  public final boolean isBackward() {
    return "true".equals(valueOf("@backward"));
  }

  /**
   * Looks up the target attribute as an id and casts the result, so a target that names some other
   * kind of element fails with ClassCastException.
   */
  public final ILandingEvent getLandingEvent() {
    return (ILandingEvent) getElementById(valueOf("@target"));
  }

  public final List<IJumpBackEventParameter> getJumpBackEventParameterList() {
    return selectElements("JumpBackEventParameter", null);
  }

  /**
   * Trims before testing, so a name made only of whitespace counts as absent.
   */
  public final boolean hasCustomURLName() {
    if (getCustomURLName().trim().length() > 0) {
      return true;
    }
    return false;
  }

  public final String getCustomURLName() {
    return valueOf("@customURLName");
  }

  /**
   * Compares by reference, so the result is true only when the enclosing home reference names this
   * very object.
   */
  public final boolean isHome() {
    IHomeViewElementReference homeViewElementReference = getParentHomeViewElementReference();
    if (homeViewElementReference != null) {
      if (homeViewElementReference.getHomeViewElement() == this) {
        return true;
      }
      return false;
    }
    return false;
  }

  public final IHomeViewElementReference getParentHomeViewElementReference() {
    return WebModelHelper.computeParentHomeViewElementReference(this);
  }

  public final boolean isDefault() {
    IDefaultElementReference parent = getParentDefaultElementReference();
    if ((parent != null) && (parent.getDefaultElement() == this)) {
      return true;
    }
    return false;
  }

  public final IDefaultElementReference getParentDefaultElementReference() {
    return WebModelHelper.computeParentDefaultElementReference(this);
  }

  public final boolean isProtected() {
    return "true".equals(valueOf("@protected"));
  }

  public final boolean isSecureLocally() {
    return "true".equals(valueOf("@secure"));
  }

  public final boolean contributeLandmarks() {
    return "true".equals(valueOf("@landmark"));
  }

  /**
   * The direct parent must be an events container, or checkState throws IllegalStateException. The
   * answer then comes from the grandparent, and it is null when the event has no parent or the
   * grandparent is not a landmark reference.
   */
  public final ILandmarkElementsReference getParentLandmarkElementsReference() {
    IMFElement parent = getParentElement();
    if (parent == null) {
      return null;
    }
    Preconditions.checkState((parent instanceof IEvents));
    parent = parent.getParentElement();
    if (parent instanceof ILandmarkElementsReference) {
      return (ILandmarkElementsReference) parent;
    }
    return null;
  }

  /**
   * Binds XPath variable $id to this element's id attribute and looks it up in the
   * incomingNavigationFlows key, so the result depends on that key being defined in the key set.
   */
  public final List<INavigationFlow> getIncomingNavigationFlowList() {
    MFElement.XPathVariableSet varSet = new MFElement.XPathVariableSet(this);
    varSet.addVariable("id", "@id");
    return selectElements("key('incomingNavigationFlows', $id)", varSet.evaluate(this));
  }

  /**
   * Same lookup as for navigation flows, through the incomingDataFlows key.
   */
  public final List<IDataFlow> getIncomingDataFlowList() {
    MFElement.XPathVariableSet varSet = new MFElement.XPathVariableSet(this);
    varSet.addVariable("id", "@id");
    return selectElements("key('incomingDataFlows', $id)", varSet.evaluate(this));
  }

  public final Collection<? extends IParameterFlow> getIncomingParameterFlowList() {
    return Flows.getIncomingFlowsPhysically(this);
  }

}
