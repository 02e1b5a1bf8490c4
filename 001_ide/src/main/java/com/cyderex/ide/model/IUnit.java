/*
 * Contract implemented by the abstract Unit class: validation rules, sub-units, incoming and
 * outgoing plain, OK and KO links, plus whether the unit is a site view's home or an area's
 * default.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IUnit extends IMFElement, IWebMLElement {

  public IVRules getVRules();

  public List<IVRule> getVRuleList();

  public List<ISubUnit> getSubUnitList();

  public List<ILink> getOutgoingLinkList();

  public List<ILink> getIncomingLinkList();

  public List<IOKLink> getIncomingOKLinkList();

  public List<IOKLink> getOutgoingOKLinkList();

  public List<IKOLink> getIncomingKOLinkList();

  public List<IKOLink> getOutgoingKOLinkList();

  public boolean isHomeOperation();

  public boolean isDefaultOperation();
}
