/*
 * Relationship type giving its source and target entities, whether it is derived, and its two role
 * elements.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IRelationship extends IMFElement, IWebMLElement {

  public IEntity getSourceEntity();

  public IEntity getTargetEntity();

  public boolean isDerived();

  public IRelationshipRole1 getRelationshipRole1();

  public IRelationshipRole2 getRelationshipRole2();
}
