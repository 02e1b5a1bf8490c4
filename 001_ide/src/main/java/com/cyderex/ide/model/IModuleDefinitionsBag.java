package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * <p>
 * The ModuleDefinitionsBag allows users to gather top-level locally-defined module definitions.
 */
public interface IModuleDefinitionsBag
  extends IMFElement, IDefinitionsBag {

  /**
   * Qualified name uses the temp: prefix; the bag gathers top-level local definitions.
   */
  String QUALIFIED_NAME = "temp:ModuleDefinitionsBag";
  
}
