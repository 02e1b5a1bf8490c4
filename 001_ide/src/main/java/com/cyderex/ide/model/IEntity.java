/*
 * Entity query interface covering three attribute lists (own, graph and all), ancestor entities,
 * whether it is a sub-entity or derived, its outgoing and incoming relationships, its own
 * generalization and incoming generalizations.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IEntity extends IMFElement, IWebMLElement {

  public List<IAttribute> getAttributeList();

  public List<IAttribute> getGraphAttributeList();

  public List<IAttribute> getAllAttributeList();

  public List<IEntity> getAncestorEntityList();

  public boolean isSubEntity();

  public boolean isDerived();

  public List<IRelationship> getOutgoingRelationshipList();

  public List<IRelationship> getIncomingRelationshipList();

  public IGeneralization getGeneralization();

  public List<IGeneralization> getIncomingGeneralizationList();
}
