/*
 * Module type that holds operation groups and operation units, each as a typed list.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IOperationModule extends IMFElement, IGenericModule {

  public List<IOperationGroup> getOperationGroupList();

  public List<IOperationUnit> getOperationUnitList();
}
