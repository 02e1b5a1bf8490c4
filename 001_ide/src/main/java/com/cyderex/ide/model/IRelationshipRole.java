/*
 * Relationship role type exposing the list of its join columns.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IRelationshipRole extends IMFElement, IWebMLElement {

  public List<IJoinColumn> getJoinColumnList();
}
