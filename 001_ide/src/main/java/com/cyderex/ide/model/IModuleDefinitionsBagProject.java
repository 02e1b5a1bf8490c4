/*
 * Root-element form of the module definitions bag, adding no members.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFRootElement;

public interface IModuleDefinitionsBagProject
  extends
  IMFRootElement,
  IModuleDefinitionsBag {}
