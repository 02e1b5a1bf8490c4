package com.cyderex.ide.internal.model;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.UnitPostUpdateStrategy;
import com.cyderex.ide.core.operations.UnitUpdateStrategy;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IVRules;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public abstract class Unit extends WebMLElement implements IUnit {
  /**
   * Static and shared: every unit, whatever its subclass, returns this one update strategy object.
   */
  private static final IMFUpdateStrategy UPDATE_STRATEGY = new UnitUpdateStrategy();

  private static final IMFPostUpdateStrategy POST_UPDATE_STRATEGY = new UnitPostUpdateStrategy();

  public Unit(Element elem, String modelId) {
    super(elem, modelId);
  }

  public IMFUpdateStrategy getUpdateStrategy() {
    return UPDATE_STRATEGY;
  }

  public IMFPostUpdateStrategy getPostUpdateStrategy() {
    return POST_UPDATE_STRATEGY;
  }

  public IVRules getVRules() {
    return (IVRules) selectSingleElement("VRules", null); //$NON-NLS-1$
  }

  public List<IVRule> getVRuleList() {
    List<IVRule> elems = selectElements("VRules/*", null); //$NON-NLS-1$
    for (Iterator i = elems.iterator(); i.hasNext();) {
      if (!(i.next() instanceof IVRule))
        i.remove();
    }
    return elems;
  }

  public List<ISubUnit> getSubUnitList() {
    // "*" selects every direct child, outgoing Link, OKLink and KOLink elements included, so only
    // children mapped to ISubUnit stay; a unit holding one Link and two sub-units yields a list of
    // two.
    List<ISubUnit> elems = selectElements("*", null); //$NON-NLS-1$
    for (Iterator i = elems.iterator(); i.hasNext();) {
      if (!(i.next() instanceof ISubUnit))
        i.remove();
    }
    return elems;
  }

  public List<ILink> getOutgoingLinkList() {
    return selectElements("Link", null); //$NON-NLS-1$
  }

  public List<ILink> getIncomingLinkList() {
    // The variable set evaluates "@id" against this element and binds the result to $id, so the
    // incomingLinks key is looked up with this unit's own id instead of by walking the subtree.
    MFElement.XPathVariableSet varSet = new MFElement.XPathVariableSet(this);
    varSet.addVariable("id", "@id"); //$NON-NLS-1$//$NON-NLS-2$
    return selectElements("key('incomingLinks', $id)", //$NON-NLS-1$
        varSet.evaluate(this));
  }

  public List<IOKLink> getIncomingOKLinkList() {
    MFElement.XPathVariableSet varSet = new MFElement.XPathVariableSet(this);
    varSet.addVariable("id", "@id"); //$NON-NLS-1$//$NON-NLS-2$
    return selectElements("key('incomingOKLinks',$id)", //$NON-NLS-1$
        varSet.evaluate(this));
  }

  public List<IOKLink> getOutgoingOKLinkList() {
    return selectElements("OKLink", null); //$NON-NLS-1$
  }

  public List<IKOLink> getIncomingKOLinkList() {
    MFElement.XPathVariableSet varSet = new MFElement.XPathVariableSet(this);
    varSet.addVariable("id", "@id"); //$NON-NLS-1$//$NON-NLS-2$
    return selectElements("key('incomingKOLinks',$id)", //$NON-NLS-1$
        varSet.evaluate(this));
  }

  public List<IKOLink> getOutgoingKOLinkList() {
    return selectElements("KOLink", null); //$NON-NLS-1$
  }

  public boolean isHomeOperation() {
    MFElement.XPathVariableSet varSet = new MFElement.XPathVariableSet(this);
    varSet.addVariable("id", "@id"); //$NON-NLS-1$//$NON-NLS-2$
    // True when any SiteView ancestor, at any depth, has a homePage attribute equal to this unit's
    // id.
    return booleanValueOf("ancestor::SiteView[@homePage = $id]", //$NON-NLS-1$
        varSet.evaluate(this));
  }

  public boolean isDefaultOperation() {
    MFElement.XPathVariableSet varSet = new MFElement.XPathVariableSet(this);
    varSet.addVariable("id", "@id"); //$NON-NLS-1$//$NON-NLS-2$
    // Only two shapes match: an OperationUnits parent directly inside an Area, or OperationUnits
    // inside an OperationGroup inside an Area; in both, that Area's defaultPage must equal this
    // unit's id, and deeper nesting gives false.
    return booleanValueOf(
        "parent::OperationUnits/parent::Area[@defaultPage = $id] " + //$NON-NLS-1$
            "or parent::OperationUnits/parent::OperationGroup/parent::Area[@defaultPage = $id]", //$NON-NLS-1$
        varSet.evaluate(this));
  }
}
