package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * <p>
 * Module instance referencing a module definition
 *
 */
public interface IModule
  extends
  IMFElement,
  IAbstractModuleOrAction,
  IGenericModuleDefinitionReference< IModuleDefinition< ? > >,
  ILandmarkContributor,
  IPortContainer,
  IPlaceableElement {
  /**
   * A module references an IModuleDefinition of any module type.
   */
  String QUALIFIED_NAME = "Module";
}
