package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * <p>
 * Module package interface It represent a module package an extensible container
 * of module definition
 */
public interface IModulePackage
  extends
  IMFElement,
  IModuleDefinitionContainer,
  IModularizationElement,
  ITransparencyElement {
  /**
   * A package is itself a definition container, so packages can hold packages.
   */
  String QUALIFIED_NAME = "ModulePackage";
}
