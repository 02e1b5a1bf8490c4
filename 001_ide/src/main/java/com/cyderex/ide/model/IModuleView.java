/*
 * Describes a module view, meaning a module definition container that is also a view and a
 * modularization element, with fixed ids and names for its top-level definition groups.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * <p>
 * Master definition of a module package and container for the other elements
 */
public interface IModuleView
  extends IMFElement, IModuleDefinitionContainer, ICydeRexView, IGenericModularizationElement {
  String QUALIFIED_NAME = "ModuleView";
  
  /**
   * Fixed id and display name for the top-level action definitions group; the module definitions
   * pair below has the same shape.
   */
  String LOCAL_ACTION_DEFINITIONS_FINAL_ID = "tlads0";
  String LOCAL_ACTION_DEFINITIONS_NAME = "Top-level Action Definitions";

  String LOCAL_MODULE_DEFINITIONS_FINAL_ID = "tlmds0";
  String LOCAL_MODULE_DEFINITIONS_NAME = "Top-level Module Definitions";

  String DEFINITIONS_BAG_TYPE_ATTRIBUTE_NAME = "definitionsBagType";
  
  boolean isTopLevelGenericModuleDefinitionsContainer();
  
}
