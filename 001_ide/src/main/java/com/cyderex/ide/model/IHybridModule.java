/*
 * Module type that can hold pages, operation groups, operation units, areas and master pages, each
 * returned as a typed list.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IHybridModule extends IMFElement, IGenericModule {

  public List<IPage> getPageList();

  public List<IOperationGroup> getOperationGroupList();

  public List<IOperationUnit> getOperationUnitList();

  public List<IArea> getAreaList();

  public List<IMasterPage> getMasterPageList();
}
