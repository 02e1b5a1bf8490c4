package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * <p>
 * this element reference other module definition in order to be aggregated
 * in an invisible container
 */
public interface IModuleDefinitionContainer
  extends
  IMFElement,
  IWebMLElement,
  IRunningProfilesReference,
  ILocalizedElement,
  IGenericModularizationElementContainer {
  /**
   * @return not null list of IModulePackage
   */
  List<IModulePackage> getModulePackageList();
  /**
   * @return not null list of IContentModuleDefinition
   */
  
  List<IContentModuleDefinition> getContentModuleDefinitionList();
  /**
   * @return not null list of IActionDefinition
   */
  List<IActionDefinition> getActionDefinitionList();
  
  
  /**
   * Each list holds one definition kind; hybrid definitions are kept apart from content and action
   * definitions.
   */
  List<IHybridModuleDefinition> getHybridModuleDefinitionList();
}
