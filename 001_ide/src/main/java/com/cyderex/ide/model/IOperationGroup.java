/*
 * Operation group type exposing its operation units and its outgoing KO links.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IOperationGroup extends IMFElement, IWebMLElement {

  public List<IOperationUnit> getOperationUnitList();

  public List<IKOLink> getOutgoingKOLinkList();
}
