/*
 * Root-element form of a module package, adding no members.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFRootElement;

public interface IModulePackageProject
  extends IMFRootElement, IModulePackage {}
