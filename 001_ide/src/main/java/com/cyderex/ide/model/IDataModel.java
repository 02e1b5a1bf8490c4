/*
 * Query interface for a data model, listing its packages, entities, relationships, subtypes and
 * databases; getAllEntityList is declared as a separate query from getEntityList.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IDataModel extends IMFElement, IWebMLElement {

  public List<IPackage> getPackageList();

  public List<IEntity> getEntityList();

  public List<IEntity> getAllEntityList();

  public List<IRelationship> getRelationshipList();

  public List<ISubType> getSubTypeList();

  public List<IDatabase> getDatabaseList();
}
